/*
 * Pairs a book's guid with the file holding its content.
 */
package fi.selbenix.booklibraryui.epub3

import fi.selbenix.common.Guid

import java.io.File

class Epub3(val guid: Guid, val file: File)
