/*
 * Holds springboard layout settings read by Gson through the serialized JSON names, and implements
 * Serializable. The raw issue title string is kept private and exposed only as an IssueTitle enum.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.ui.config.SpringboardEditorialProductsConfig
import java.io.Serializable

data class SpringboardConfig(
    @SerializedName("product_tags") val productTags: List<String>,
    @SerializedName("issue_title") private val _issueTitle: String?,
    @SerializedName("columns_large_portrait") val columnsLargePortrait: Int?,
    @SerializedName("columns_large_landscape") val columnsLargeLandscape: Int?,
    @SerializedName("columns_compact_portrait") val columnsCompactPortrait: Int?,
    @SerializedName("grouping") private val _grouping: String?,
    @SerializedName("editorial_products_config") val editorialProductsConfig: SpringboardEditorialProductsConfig?
) : Serializable {

    val issueTitle: IssueTitle
        get() {
            // The match is exact and case-sensitive: "product" gives PRODUCT and "title" gives
            // TITLE, while null or any other string, such as "Title", gives NONE.
            return when (_issueTitle) {
                "product" -> {
                    IssueTitle.PRODUCT
                }
                "title" -> {
                    IssueTitle.TITLE
                }
                else -> {
                    IssueTitle.NONE
                }
            }
        }

    enum class IssueTitle {
        PRODUCT, TITLE, NONE
    }

}
