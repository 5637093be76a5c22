/*
 * Pairs a book's Guid with its audio Position in one value.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.common.Guid

data class BookAudioPosition(
    val guid: Guid,
    val position: Position,
)
