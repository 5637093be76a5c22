/*
 * Optional layout modifiers of the spec. Every parameter has a default, so Kotlin gives the class
 * a no-argument constructor for Gson. A modifier left out of the JSON therefore stays null, false
 * or empty.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

data class LayoutModifiers(
    val removeAdjacentPlaceholderImages: AdjacentPlaceholderImageRemoval? = null,
    val forceUniformHeightInCarousel: Boolean = false,
    val forceUniformHeight: List<ForceUniformHeight> = emptyList(),
    val reorderSmallGroupItems: SmallGroupItemReordering? = null,
) {
    /**
     * Ids of image nodes whose placeholders are dropped when a whole row shows only placeholders.
     */
    data class AdjacentPlaceholderImageRemoval(val id: List<String>)

    data class ForceUniformHeight(val listLayoutStyle: String?, val requireCollection: Boolean)

    /**
     * The rules pair a condition expression with the reordering to apply when it holds.
     */
    data class SmallGroupItemReordering(val rules: List<ConditionalRule>) {
        data class ConditionalRule(val condition: ExpressionTreeNode, val rule: Rule)

        enum class Rule {
            /**
             * flowTwoColumns is the only JSON value. Gson reads any other name as null.
             */
            @SerializedName("flowTwoColumns")
            FLOW_TWO_COLUMNS,
        }
    }
}
