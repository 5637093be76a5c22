/*
 * Holds search endpoint settings that Gson reads from snake_case JSON keys: the URL, the query
 * parameter names, the minimum query length and fixed default parameters.
 */
package fi.selbenix.booklibraryui

import com.google.gson.annotations.SerializedName
import java.net.URL

public data class SearchConfig(
    @SerializedName("url")
    public val url: URL,

    @SerializedName("search_term_parameter")
    public val searchTermParameter: String,

    @SerializedName("filter_parameter")
    public val filterParameter: String,

    @SerializedName("minimum_query_length")
    public val minimumQueryLength: Int,

    @SerializedName("default_parameters")
    public val defaultParameters: Map<String, String>,

    @SerializedName("filter_podcast_audiobooks")
    private val _filterPodcastAudiobooks: Boolean?,
) {
    /**
     * A missing or null JSON value reads as false.
     */
    public val filterPodcastAudiobooks: Boolean
        get() {
            return this._filterPodcastAudiobooks != null &&
                this._filterPodcastAudiobooks
        }
}
