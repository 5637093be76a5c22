/*
 * Pairs a book's Guid with its PositionMarker in one value.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.common.Guid

data class BookEpubPosition(
    val guid: Guid,
    val position: PositionMarker,
)
