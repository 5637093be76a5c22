package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.MediaItem
import fi.selbenix.booklibraryui.feed.AudioAsset

/**
 * What the player needs to play one track: the media item, the asset it comes from and, for a
 * downloaded DRM track, its stored licence.
 */
data class MediaItemWrapper(
    val mediaItem: MediaItem,
    val audioAsset: AudioAsset,
    val localLicense: LocalLicense?,
)
