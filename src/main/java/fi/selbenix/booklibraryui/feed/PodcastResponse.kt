/*
 * Wraps one podcast, which sits under the JSON key data.
 */
package fi.selbenix.booklibraryui.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PodcastResponse(
    @SerialName("data")
    val podcast: Podcast,
)
