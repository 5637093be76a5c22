/*
 * Contract for supplying a title and description drawn over a book cover, chosen per book guid and
 * per screen type; returning null means no overlay.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Guid

interface BookCoverOverlayProvider {
    enum class Type {
        FEATURED_BOOK,
        FEATURED_PODCAST,
        FEATURED_BOOK_LIST_ITEM,
        LIBRARY_LIST_ITEM,
        CATEGORY_LIST_ITEM,
        SEARCH_LIST_ITEM,
        PODCAST_LIST_ITEM,
        BOOK_DETAILS
    }

    data class Description(val title: String, val description: String)

    fun overlayForBookCover(guid: Guid, type: BookCoverOverlayProvider.Type): Description?
}
