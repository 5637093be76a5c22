package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import java.net.URL

/**
 * A web page shown as a tab; with [requestToken] the user's token is passed to the page in the URL
 * fragment under [tokenFragmentKey].
 */
data class UrlContent(
    @SerializedName("url")
    val url: URL,
    @SerializedName("token_fragment_key")
    val tokenFragmentKey: String? = null,
    @SerializedName("request_token")
    val requestToken: Boolean = false,
)
