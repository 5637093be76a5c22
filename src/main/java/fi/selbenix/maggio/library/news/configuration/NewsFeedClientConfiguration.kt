package fi.selbenix.maggio.library.news.configuration

import android.os.Parcelable
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.parcelize.Parcelize

/**
 * A tab's news feed: its URL, optional merge, the reader's colours, and when and with which token
 * the feed is refreshed.
 */
@Parcelize
data class NewsFeedClientConfiguration(
    val url: String,
    val mergeConfig: NewsFeedMergeConfiguration? = null,
    val colorsConfig: NewsArticlesDisplayConfiguration? = null,
    val triggerRefreshOnStoreKeys: Set<String> = emptySet(),
    val skipBackgroundRefresh: Boolean = false,
    val skipHiddenRefresh: Boolean = false,
    val authRefreshMode: AuthRefreshMode = AuthRefreshMode.NoAuthorization,
) : Parcelable {
    val sendAuthorizationHeader: Boolean
        get() = authRefreshMode != AuthRefreshMode.NoAuthorization

    val articlesDisplayConfiguration: NewsArticlesDisplayConfiguration?
        get() = colorsConfig

    sealed class AuthRefreshMode : Parcelable {
        @Parcelize
        object NoAuthorization : AuthRefreshMode()

        @Parcelize
        data class SendAuthorization(val source: AuthTokenSource) : AuthRefreshMode()

        /**
         * Sends the token but does not refresh the feed while the section is hidden.
         */
        @Parcelize
        data class SendAuthorizationNoHiddenRefresh(val source: AuthTokenSource) : AuthRefreshMode()
    }

    /**
     * Where the bearer token comes from: the app's entitlements JWT, or the OAuth2 id or access
     * token.
     */
    enum class AuthTokenSource {
        RICHIE_TOKEN,
        OAUTH2_ID,
        OAUTH2_ACCESS,
    }
}

/**
 * Reads a tab's "news_feed_config": `{"url": …, "merge": {…}, "articles_display": {…},
 * "trigger_refresh_on_store_keys": […], "skip_background_refresh": b, "skip_hidden_refresh": b,
 * "auth_token_source": "jwt" | "oauth2_id" | "oauth2_access", "auth_hidden_refresh": b}`. A plain
 * string is the URL alone.
 */
class NewsFeedClientConfigurationDeserializer : JsonDeserializer<NewsFeedClientConfiguration> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): NewsFeedClientConfiguration {
        if (json.isJsonPrimitive) {
            return NewsFeedClientConfiguration(url = json.asString)
        }
        val obj = json.asJsonObject
        val source = when (obj.get("auth_token_source")?.asString) {
            "jwt" -> NewsFeedClientConfiguration.AuthTokenSource.RICHIE_TOKEN
            "oauth2_id" -> NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ID
            "oauth2_access" -> NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ACCESS
            else -> null
        }
        val hiddenRefresh = obj.get("auth_hidden_refresh")?.asBoolean ?: true
        return NewsFeedClientConfiguration(
            url = obj.get("url").asString,
            mergeConfig = obj.get("merge")?.let { context.deserialize(it, NewsFeedMergeConfiguration::class.java) },
            colorsConfig = obj.get("articles_display")?.let { context.deserialize(it, NewsArticlesDisplayConfiguration::class.java) },
            triggerRefreshOnStoreKeys = obj.get("trigger_refresh_on_store_keys")
                ?.let { context.deserialize<List<String>>(it, object : TypeToken<List<String>>() {}.type).toSet() }
                ?: emptySet(),
            skipBackgroundRefresh = obj.get("skip_background_refresh")?.asBoolean ?: false,
            skipHiddenRefresh = obj.get("skip_hidden_refresh")?.asBoolean ?: false,
            authRefreshMode = when {
                source == null -> NewsFeedClientConfiguration.AuthRefreshMode.NoAuthorization
                hiddenRefresh -> NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorization(source)
                else -> NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorizationNoHiddenRefresh(source)
            },
        )
    }
}
