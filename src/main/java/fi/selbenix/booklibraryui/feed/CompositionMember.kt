/*
 * Holds one member of a feed composition as a data class that both Gson and kotlinx.serialization
 * can read. Every field is nullable with a null default, so a missing JSON key leaves that field
 * null rather than failing. The raw style string is turned into an enum on first access. The two
 * recommendation fields are reached through a presence check and a getter that picks one of them.
 * The class also implements java.io.Serializable.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import fi.selbenix.common.OptionalUrlSerializer
import java.io.Serializable
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable as KSerializable

@KSerializable
data class CompositionMember(
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("image_url")
    @SerialName("image_url")
    @KSerializable(OptionalUrlSerializer::class)
    val imageUrl: URL? = null,
    @SerializedName("color")
    val color: String? = null,
    @SerializedName("text_color")
    @SerialName("text_color")
    val textColor: String? = null,
    @SerializedName("dark_mode_color")
    @SerialName("dark_mode_color")
    val darkModeColor: String? = null,
    @SerializedName("dark_mode_text_color")
    @SerialName("dark_mode_text_color")
    val darkModeTextColor: String? = null,
    @SerializedName("book_list_name")
    @SerialName("book_list_name")
    val bookListName: String? = null,
    @SerializedName("book_id")
    @SerialName("book_id")
    @KSerializable(GuidSerializer::class)
    val bookId: Guid? = null,
    @SerializedName("link_icon")
    @SerialName("link_icon")
    val linkIcon: String? = null,
    @SerializedName("style")
    @SerialName("style")
    private val _style: String? = null,
    @SerializedName("podcast_series_id")
    @SerialName("podcast_series_id")
    @KSerializable(GuidSerializer::class)
    val podcastId: Guid? = null,
    @SerializedName("customer_recommendations")
    @SerialName("customer_recommendations")
    @KSerializable(RecommendationsSerializer::class)
    @JsonAdapter(RecommendationsDeserializer::class)
    val customerRecommendations: RecommendationsRequests? = null,
    @SerializedName("product_recommendations")
    @SerialName("product_recommendations")
    @KSerializable(RecommendationsSerializer::class)
    @JsonAdapter(RecommendationsDeserializer::class)
    val productRecommendations: RecommendationsRequests? = null,
    @SerializedName("playlist_id")
    @SerialName("playlist_id")
    @KSerializable(GuidSerializer::class)
    val playlistId: Guid? = null,
    @SerializedName("link_url")
    @SerialName("link_url")
    val linkUrl: String? = null,
    @SerializedName("link_text")
    @SerialName("link_text")
    val linkText: String? = null,
    @SerializedName("group_title")
    @SerialName("group_title")
    val groupTitle: String? = null
): Serializable {
    // Resolved on first access from the raw style value
    val style: Style? by lazy {
        // Matching is exact and case-sensitive, so "Inline", an unknown value or an absent style
        // all give null instead of a default style.
        when (_style) {
            "inline" -> Style.INLINE
            "link" -> Style.LINK
            "horizontal" -> Style.HORIZONTAL
            else -> null
        }
    }

    enum class Style {
        HORIZONTAL,
        LINK,
        INLINE
    }

    // When this is true, getRecommendations returns a non-null value, because the getter's
    // fallback covers the same two fields.
    val hasRecommendations: Boolean
        get() = customerRecommendations != null || productRecommendations != null

    // Customer recommendations take precedence. If both are set, the product recommendations are
    // ignored, and null is returned only when both are null.
    fun getRecommendations(): RecommendationsRequests? {
        return customerRecommendations ?: productRecommendations
    }
}
