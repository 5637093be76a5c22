package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * One tab of the bottom tab bar (app config "tab_groups"): a group of section tabs, the local news
 * feed, news search or books.
 */
data class TabGroupConfig(
    @SerializedName("name")
    val name: String = "",
    @SerializedName("type")
    val type: Type = Type.GROUP,
    @SerializedName("tabs")
    val tabs: ArrayList<String>? = null,
    @SerializedName("icon")
    val icon: String? = null,
    @SerializedName("search_base_url")
    val searchBaseUrl: String? = null,
    @SerializedName("search_feed_id")
    val searchFeedId: String? = null,
    @SerializedName("books_tabs")
    val booksTabs: List<String>? = null,
    @SerializedName("feed_selection_editor_html_asset")
    val feedSelectionEditorHTMLAsset: String? = null,
    @SerializedName("feed_selection_no_feeds_html_asset")
    val feedSelectionNoFeedsHTMLAsset: String? = null,
    @SerializedName("feed_merge_function_asset")
    val feedMergeFunctionAsset: String? = null,
    @SerializedName("feed_merge_function_feed_identifier")
    val feedMergeFunctionFeedIdentifier: String? = null,
) {
    enum class Type {
        @SerializedName("group")
        GROUP,

        @SerializedName("editable_feed")
        EDITABLE_FEED,

        @SerializedName("search")
        SEARCH,

        @SerializedName("books")
        BOOKS,
    }

    fun hasTabId(tabId: String?): Boolean = tabs?.contains(tabId) == true
}

/**
 * Looks tab groups up by name.
 */
interface TabGroupConfigProvider {
    fun getGroupConfig(tabGroupName: String): TabGroupConfig?
}

const val DEFAULT_TAB_GROUP_ID = "_default_"

/**
 * The name of a tab group, or the id used for the tabs that stand in no group.
 */
fun String?.groupIdOrDefault(): String = this ?: DEFAULT_TAB_GROUP_ID
