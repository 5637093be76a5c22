/*
 * Pairs a cover image file on disk with its IntSize size.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.IntSize
import java.io.File

data class CoverImageFile(
    val file: File,
    val size: IntSize
)
