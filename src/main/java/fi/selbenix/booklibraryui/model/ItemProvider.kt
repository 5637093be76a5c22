/*
 * Resolves a Guid to an Item by checking the book library first, so a book wins over a playlist
 * with the same Guid.
 */
package fi.selbenix.booklibraryui.model

import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.Item
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper

class ItemProvider(
    private val bookLibrary: BookLibrary,
    private val playlistStore: ProviderSingleWrapper<Optional<PlaylistStore>>,
) {
    fun item(guid: Guid): Item? {
        bookLibrary.book(guid)?.let { return it }

        // Returns null when the wrapper yields nothing, no store is present, or no playlist
        // matches.
        return playlistStore.get()?.value?.playlist(guid)
    }
}
