package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid

/**
 * Base of every item that a book list shows: books, albums, playlists and podcast episodes.
 */
interface Item {
    val guid: Guid
    val kind: MediaKind
}
