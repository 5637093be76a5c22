package fi.selbenix.booklibraryui.bookscommon

import fi.selbenix.booklibraryui.books.PositionMarker
import org.readium.r2.shared.publication.Locator

/**
 * [BookPosition] can be either one of [Epub] or [Epub3] types, depending on the book.
 */
sealed interface BookPosition {
  /**
   * [PositionMarker] for EPUB
   */
  class Epub(val positionMarker: PositionMarker) : BookPosition

  /**
   * [Locator] for EPUB3
   */
  class Epub3(val locator: Locator) : BookPosition
}
