/*
 * Builds the playlist screen's model: a flat list of rows, with the header first and then the
 * tracks, together with an editing or idle state that carries a waiting flag. The companion
 * factory passes its inputs to createViewModel, which fills the list and sets headerOffset to 1.
 * The title and the index mapping both read that list.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.playlists.PlaylistDownloadState
import fi.selbenix.booklibraryui.playlists.PlaylistResponse

public data class PlaylistViewModel(
    val items: List<PlaylistViewModelItem>,
    val state: State,
    val headerOffset: Int
) {
    public val title: String?
        get() {
            // If no header row exists, the title is null.
            val header = items.firstOrNull { it.type == PlaylistViewModelItem.Type.HEADER }
            return (header as? PlaylistViewModelItem.Header)?.title
        }

    /**
     * Converts a row position into a playlist position. For example, row 3 gives 2 with an offset
     * of 1, and row 0, the header, gives -1.
     */
    public fun playlistIndexForViewModelIndex(viewModelIndex: Int): Int {
        return if (viewModelIndex >= 1) {
            viewModelIndex - headerOffset
        } else {
            -1
        }
    }

    public companion object {
        public fun create(
            playlist: PlaylistResponse,
            contentProvider: AppContentProvider,
            coverInfoProvider: CoverInfoProvider,
            player: AudiobookPlayer?,
            downloadState: PlaylistDownloadState?,
            state: State
        ): PlaylistViewModel {
            return createViewModel(
                response = playlist,
                provider = contentProvider,
                coverInfoProvider = coverInfoProvider,
                player = player,
                downloadState = downloadState,
                state = state
            )
        }
    }

    public sealed class State {
        public abstract val isWaiting: Boolean

        public data class Editing(override val isWaiting: Boolean) : State()

        public data class None(override val isWaiting: Boolean) : State()

        /**
         * Keeps the same subclass and changes only the waiting flag, so an Editing state stays
         * Editing.
         */
        public fun copyState(isWaiting: Boolean): State {
            return when (this) {
                is Editing -> copy(isWaiting = isWaiting)
                is None -> copy(isWaiting = isWaiting)
            }
        }
    }
}
