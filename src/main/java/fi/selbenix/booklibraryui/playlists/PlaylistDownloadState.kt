/*
 * Pairs a playlist's disk state with its loading state, which may be absent.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.audiobooks.Audiobook

data class PlaylistDownloadState(
    val diskState: Audiobook.DiskState,
    val loadingState: Audiobook.LoadingState?
)
