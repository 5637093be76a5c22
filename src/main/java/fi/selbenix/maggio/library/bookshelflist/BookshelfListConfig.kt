package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

/**
 * The list service of the app config ("bookshelf_list"): its URL and the ids of its lists by use,
 * e.g. "saved-articles".
 */
data class BookshelfListConfig(
    @SerializedName("base_url")
    val baseUrl: String = "",
    @SerializedName("list_ids")
    val listIds: Map<String, String> = emptyMap(),
)
