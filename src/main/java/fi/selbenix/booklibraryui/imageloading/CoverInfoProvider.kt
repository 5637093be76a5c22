/*
 * Chooses the CoverInfo for metadata by its runtime type. Shared books use their own cover fields.
 * Podcast episodes run each dimension through fallbackIfZeroOrNegative with the default cover
 * size. Playlists borrow the album cover of their first track. Any other type gets the empty
 * cover. Track lookups go through a wrapped app content provider, and a failure at any step ends
 * in the playlist preset.
 */
package fi.selbenix.booklibraryui.imageloading

import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.common.promise.ProviderSingleWrapper

class CoverInfoProvider(
    private val appContentProvider: ProviderSingleWrapper<AppContentProvider>,
    private val defaultCoverSize: () -> IntSize
) {

    fun coverInfoForMetadata(metadata: Metadata): CoverInfo {
        return when (metadata) {
            is SharedBookMetadata -> CoverInfo(
                url = metadata.coverUrl,
                width = metadata.coverWidth,
                height = metadata.coverHeight,
                fallbackDrawable = FALLBACK_DEFAULT
            )
            is PodcastEpisode -> CoverInfo(
                url = metadata.coverUrl,
                width = fallbackIfZeroOrNegative(metadata.coverWidth, defaultCoverSize().width),
                height = fallbackIfZeroOrNegative(metadata.coverHeight, defaultCoverSize().height),
                fallbackDrawable = FALLBACK_DEFAULT
            )
            is PlaylistResponse -> metadata.tracks.firstOrNull()?.let {
                // A playlist with no tracks gets the playlist preset.
                coverInfoForTrack(it)
            } ?: CoverInfo.emptyPlaylist
            else -> CoverInfo.empty
        }
    }

    /**
     * Looks up the track, then the metadata of its album. A missing provider, track or album each
     * gives the playlist preset, and a found album still uses the playlist fallback drawable.
     */
    fun coverInfoForTrack(trackGuid: Guid): CoverInfo = appContentProvider.get().let { provider ->

        if (provider != null) {
            provider.albumTrack(trackGuid)?.let { albumTrack ->
                provider.albumMetadata(albumTrack.albumGuid)?.let { metadata ->
                    CoverInfo(
                        url = metadata.coverUrl,
                        width = metadata.coverWidth,
                        height = metadata.coverHeight,
                        fallbackDrawable = FALLBACK_PLAYLIST
                    )
                }
            } ?: CoverInfo.emptyPlaylist
        } else {
            CoverInfo.emptyPlaylist
        }
    }
}
