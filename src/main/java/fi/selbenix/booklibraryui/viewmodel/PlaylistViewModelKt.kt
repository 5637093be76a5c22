/*
 * Turns a playlist response into a PlaylistViewModel. The function adds one header row, which
 * reports download progress, then one row per track that the content provider can resolve. It
 * marks as playing the row that matches the player's current entry.
 */
@file:JvmName("PlaylistViewModelKt")

package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.playlists.PlaylistDownloadState
import fi.selbenix.booklibraryui.playlists.PlaylistResponse

@Suppress("CyclomaticComplexMethod")
internal fun createViewModel(
    response: PlaylistResponse,
    provider: AppContentProvider,
    coverInfoProvider: CoverInfoProvider,
    player: AudiobookPlayer?,
    downloadState: PlaylistDownloadState?,
    state: PlaylistViewModel.State
): PlaylistViewModel {
    val items: MutableList<PlaylistViewModelItem> = mutableListOf()
    val loadingState = downloadState?.loadingState
    val diskState = downloadState?.diskState

    items += PlaylistViewModelItem.Header(
        title = response.title,
        coverInfo = coverInfoProvider.coverInfoForMetadata(response),
        downloadState = when {
            // An active download takes precedence over the disk state. For example, 50 of 200
            // bytes gives 25.0, which becomes Downloading(25).
            loadingState != null -> {
                val progress = loadingState.totalBytesDownloaded
                val expected = loadingState.totalExpectedByteLength
                val doubleProgress = progress.toDouble() / expected * 100.0
                DownloadState.Downloading(progress = doubleProgress.toInt())
            }
            diskState == Audiobook.DiskState.DOWNLOADED -> {
                DownloadState.Downloaded
            }
            else -> DownloadState.NotDownloaded
        },
        playlistHasContent = response.tracks.isNotEmpty()
    )

    // The value is -1 when there is no player, so no track index can match.
    val currentTocEntryIndex = player?.currentTocEntryIndex ?: -1

    // Tracks the provider cannot resolve are dropped, but the index still counts every response
    // track. With tracks a, b and c and b unresolved, the rows get indexes 0 and 2.
    items += response.tracks
        .mapIndexedNotNull { index, trackGuid ->
            provider.albumTrack(trackGuid)?.let { track ->
                PlaylistViewModelItem.Track(
                    title = track.audioItem.title,
                    artist = track.audioItem.artist,
                    coverInfo = coverInfoProvider.coverInfoForTrack(trackGuid),
                    guid = trackGuid,
                    albumGuid = track.albumGuid,
                    index = index,
                    isPlaying = index == currentTocEntryIndex &&
                        player?.guid == response.guid &&
                        player.isPlaying
                )
            }
        }

    // The offset is 1 because exactly one header row precedes the tracks.
    return PlaylistViewModel(items = items, state = state, headerOffset = 1)
}
