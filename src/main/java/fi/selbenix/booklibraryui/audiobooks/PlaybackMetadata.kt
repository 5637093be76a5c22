/*
 * Describes how a piece of metadata can be played: either one free-availability flag for the whole
 * item, or per-track flags keyed by GUID. The companion's from turns a Metadata value into one of
 * these two shapes. The sealed hierarchy works with both kotlinx serialization and Java
 * serialization.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import kotlinx.serialization.Serializable
import java.io.Serializable as JavaSerializable

@Serializable
sealed class PlaybackMetadata : JavaSerializable {
    @Serializable
    data class Full(val isFreelyAvailable: Boolean) : PlaybackMetadata()

    /**
     * trackIds keeps the track order, and tracks gives lookup by GUID.
     */
    @Serializable
    data class PerTrack(
        val trackIds: List<@Serializable(GuidSerializer::class) Guid>,
        val tracks: Map<
            @Serializable(GuidSerializer::class) Guid,
            Track
            >,
    ) : PlaybackMetadata() {

        /**
         * Track is not a PlaybackMetadata subclass, so it implements JavaSerializable itself.
         */
        @Serializable
        data class Track(val isFreelyAvailable: Boolean) : JavaSerializable
    }

    companion object {
        /**
         * Only podcast series get per-track data; every other Metadata type, listed or not,
         * becomes Full.
         */
        fun from(metadata: Metadata): PlaybackMetadata =
            when (metadata) {
                is PodcastEpisode,
                is SharedBookMetadata,
                is PlaylistResponse,
                ->
                    Full(isFreelyAvailable = metadata.isFreelyAvailable)

                is PodcastSeriesMetadata -> {
                    PerTrack(
                        trackIds = metadata.episodes.map(PodcastEpisode::guid),
                        tracks = metadata.episodes.associate { episode ->
                            val track = PerTrack.Track(isFreelyAvailable = episode.isFreelyAvailable)
                            // associate keeps the last pair for a repeated GUID, while trackIds
                            // keeps each occurrence, so three episodes sharing one GUID give three
                            // ids but one map entry.
                            Pair(episode.guid, track)
                        }
                    )
                }

                else -> Full(isFreelyAvailable = metadata.isFreelyAvailable)
            }
    }
}
