/*
 * Describes a podcast as kotlinx.serialization reads and writes it. SerialName maps the snake_case
 * JSON keys onto the Kotlin properties. Custom serializers from the common package convert the
 * guid, the cover and feed URLs and both dates.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.common.DateSerializer
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only guid and title are non-null. Every other field, including the episode collection, may be
 * null.
 */
@Serializable
data class Podcast(
    @Serializable(with = GuidSerializer::class)
    val guid: Guid,
    val title: String,
    val description: String?,
    @SerialName("html_description")
    val htmlDescription: String?,
    @SerialName("cover_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val coverUrl: URL?,
    @SerialName("rss_feed_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val rssFeedUrl: URL?,
    @SerialName("last_modified")
    @Serializable(with = DateSerializer::class)
    val lastModifiedDate: Date?,
    @SerialName("publication_date")
    @Serializable(with = DateSerializer::class)
    val publicationDate: Date?,
    val episodes: Collection<PodcastEpisode>?,
)
