/*
 * Adapts a Podcast into the Metadata interface: it copies the title, cover, description and guid,
 * and fixes the format flags to describe an audio-only podcast with no author, date or cover size.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date

class PodcastSeriesMetadata(podcast: Podcast) : Metadata {
    override val title: String = podcast.title
    override val hasAudio: Boolean = true
    override val hasAudiobook: Boolean = false
    override val isPodcast: Boolean = true
    override val hasEpub: Boolean = false
    override val hasEpub3: Boolean = false
    override val isMusic: Boolean = false
    /**
     * True only when every episode is freely available. Null episodes give false, but an empty
     * list gives true.
     */
    override val isFreelyAvailable: Boolean = podcast.episodes?.all { it.isFreelyAvailable } ?: false
    override val hasEdition: Boolean = false

    override val coverUrl: URL? = podcast.coverUrl
    override val coverWidth = 0
    override val coverHeight = 0
    override val description: String? = podcast.description
    override val authorOrArtist: String? = null
    override val publicationDate: Date? = null

    /**
     * Null when episodes are null. Episodes without a duration add 0, so durations of 120 and null
     * sum to 120.
     */
    override val audioDuration: Int? = podcast.episodes?.sumBy { it.audioDuration ?: 0 }

    override val guid: Guid = podcast.guid
    override val kind: MediaKind = MediaKind.PODCAST

    /**
     * Null episodes become an empty list here, while audioDuration stays null.
     */
    val episodes: Collection<PodcastEpisode> = podcast.episodes ?: listOf()
}
