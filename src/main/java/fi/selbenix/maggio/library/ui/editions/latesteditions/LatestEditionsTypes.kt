package fi.selbenix.maggio.library.ui.editions.latesteditions

import java.io.Serializable
import fi.selbenix.editions.Edition

/** What a latest-editions tab shows (from its tab configuration). */
data class LatestEditionsFragmentConfig(
    val mainProductTags: List<String>,
    val secondaryProductTags: List<String>?,
    val publishDateAdditionalSecondaryProductTags: List<String>?,
    val publishDateTimezone: String?,
) : Serializable

/** The newest edition of each main product, the featured ones, and those of the secondary products. */
data class LatestEditionsContent(
    val primaryEditions: List<Edition>,
    val secondaryDateEditions: List<Edition>,
    val secondaryEditions: List<Edition>,
)

/** How a LatestEditionsView picks its column count. */
enum class LatestEditionsViewLayoutMode {
    FILL_WIDTH,
    FILL_WIDTH_EXTRA_HEIGHT,
    REDUCED_HEIGHT,
    LESS_REDUCED_HEIGHT,
}
