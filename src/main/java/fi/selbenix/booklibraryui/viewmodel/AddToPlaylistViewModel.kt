/*
 * Holds the add-to-playlist choices as a list of items plus a waiting state. The create function
 * hands the building work to createViewModel, which fills the items from playlist responses.
 */
package fi.selbenix.booklibraryui.viewmodel

import android.content.Context
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid

data class AddToPlaylistViewModel(
    val items: List<Item>,
    val state: AddToPlaylistViewModel.State,
) {
    /**
     * Both item kinds expose title, so a list can show either one without checking its type; only
     * ExistingPlaylist carries a guid.
     */
    sealed class Item {
        abstract val title: String
        data class NewPlaylist(override val title: String) : Item()
        data class ExistingPlaylist(val guid: Guid, val coverInfo: CoverInfo, override val title: String) : Item()
    }

    enum class State {
        NONE,
        WAITING,
    }

    companion object {
        fun create(
            context: Context,
            playlists: List<PlaylistResponse>,
            coverInfoProvider: CoverInfoProvider,
            state: AddToPlaylistViewModel.State
        ) = createViewModel(context, playlists, coverInfoProvider, state)
    }
}
