package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid

/** Anything the library shows or opens by its guid: a book, an album, a playlist, a podcast episode. */
interface Item {
    val guid: Guid
    val kind: MediaKind
}
