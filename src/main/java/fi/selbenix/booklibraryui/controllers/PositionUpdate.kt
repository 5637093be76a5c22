package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.epub3.Epub3Locator
import fi.selbenix.common.Guid

/**
 * A listener for one book's positions: EPUB marker, audio position and EPUB3 locator, each null
 * when the book has none. With continuousUpdates it also hears every position the reader or the
 * player reports, else only the updates that are requested.
 */
data class PositionUpdate(
    val continuousUpdates: Boolean,
    val callback: (guid: Guid, epubPosition: PositionMarker?, audioPosition: Position?, epub3Locator: Epub3Locator?) -> Unit,
)
