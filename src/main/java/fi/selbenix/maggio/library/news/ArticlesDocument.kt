/*
 * Gson shape of a document that holds an optional list of untyped article maps.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

internal data class ArticlesDocument(
    @SerializedName("articles")
    val articles: List<Map<String, Any>>?
)
