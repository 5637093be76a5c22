/*
 * Builds an AddToPlaylistViewModel whose items begin with one NewPlaylist entry titled from a
 * string resource, then one ExistingPlaylist per response in input order, each with cover info
 * from the provider; the state passes through unchanged.
 */
@file:JvmName("AddToPlaylistViewModelKt")

package fi.selbenix.booklibraryui.viewmodel

import android.content.Context
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.playlists.PlaylistResponse

internal fun createViewModel(
    context: Context,
    playlists: List<PlaylistResponse>,
    coverInfoProvider: CoverInfoProvider,
    state: AddToPlaylistViewModel.State
): AddToPlaylistViewModel {
    return AddToPlaylistViewModel(
        items = mutableListOf<AddToPlaylistViewModel.Item>().apply {
            // This entry is added before the loop, so even with an empty playlists list the items
            // still hold this one choice.
            add(
                AddToPlaylistViewModel.Item.NewPlaylist(
                    title = context.getString(R.string.booklibraryui_new_playlist),
                )
            )
            playlists.forEach {
                add(
                    AddToPlaylistViewModel.Item.ExistingPlaylist(
                        guid = it.guid,
                        coverInfo = coverInfoProvider.coverInfoForMetadata(it),
                        title = it.title,
                    )
                )
            }
        },
        state = state,
    )
}
