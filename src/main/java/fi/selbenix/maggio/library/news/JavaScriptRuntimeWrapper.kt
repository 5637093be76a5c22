/*
 * Runs scripts in a JavaScript engine that has a global fetch function backed by Cronet HTTP
 * connections. The init block binds the fetch interface into the engine and defines fetch. Scripts
 * evaluated afterwards can then call fetch(url) and get back a JSON string holding either a
 * response status and body or an error description. Each fetch runs on its own thread while the
 * calling thread blocks on a queue. A request whose URL matches a tab's news feed URL gets a
 * Bearer header from the source that feed is configured to use.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration.AuthRefreshMode
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration.AuthTokenSource
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import org.chromium.net.CronetEngine
import org.json.JSONObject

class JavaScriptRuntimeWrapper(private val config: AppConfig, private val cronetEngine: CronetEngine) {
    val jsEngine = JavaScriptEngine()

    val customFetchInterface: CustomFetchInterface = object : CustomFetchInterface {
        private fun connectionFromURL(url: URL): HttpURLConnection {
            val connection = cronetEngine.openConnection(url) as HttpURLConnection
            // Without a matching feed, or without a token, the request is sent with no
            // Authorization header.
            authHeader(url)?.let { header ->
                connection.setRequestProperty("Authorization", header)
            }
            connection.useCaches = true
            connection.connect()
            return connection
        }

        private fun downloadString(connection: HttpURLConnection): String {
            val stream = ByteArrayOutputStream()
            download(connection.inputStream, stream)
            return stream.toByteArray().toString(Charsets.UTF_8)
        }

        // The calling thread waits in take() until the worker thread adds its JSON string, so a
        // script's fetch call is synchronous.
        override fun customFetch(urlString: String): String {
            val result = LinkedBlockingQueue<String>()
            Thread {
                var json: String
                try {
                    val connection = connectionFromURL(URL(urlString))

                    val body = downloadString(connection)
                    val status = connection.responseCode

                    // For example, status 200 with body "ok" produces
                    // {"response":{"status":200,"body":"ok"}}.
                    val responseDict = mapOf("status" to status, "body" to body)
                    val wrappedDict = mapOf("response" to responseDict)
                    json = Gson().toJson(wrappedDict)
                } catch (e: Exception) {
                    Log.error(e)
                    val errorDetails = e.toString()
                    json = Gson().toJson(mapOf("errorDescription" to errorDetails))
                    Log.warn("Error response from fetch: " + json)
                }
                result.add(json)
            }.start()

            return result.take()
        }

        /**
         * We need authorization if source is set, and URL matches the configured base
         * URL.
         */
        private fun authHeader(url: URL): String? {
            val sectionBaseUrl = config.newsConfig?.sectionBaseUrl?.let { URL(it) }
            // A null tab list throws here; because this runs on the fetch thread, the catch turns
            // it into an errorDescription result. The first matching tab wins.
            val tabConfiguration = config.tabConfigurations!!.firstOrNull { tab ->
                // Could be relative. If so, parse to absolute using sectionsUrl.
                val newsFeedConfig = tab.newsFeedConfig ?: return@firstOrNull false
                val urlCandidate = runCatching { URL(newsFeedConfig.url) }.getOrNull()
                if (urlCandidate == null || urlCandidate.protocol == null || urlCandidate.host == null) {
                    // relative -> use sections urls as context
                    if (sectionBaseUrl == null) return@firstOrNull false
                    URL(sectionBaseUrl, newsFeedConfig.url) == url
                } else {
                    url == urlCandidate
                }
            } ?: return null

            val newsFeedConfig = tabConfiguration.newsFeedConfig
            if (newsFeedConfig.authRefreshMode == AuthRefreshMode.NoAuthorization) {
                return null
            }

            val source = when (val mode = newsFeedConfig.authRefreshMode) {
                is AuthRefreshMode.SendAuthorization -> mode.source
                is AuthRefreshMode.SendAuthorizationNoHiddenRefresh -> mode.source
                AuthRefreshMode.NoAuthorization -> return null
            }

            val token: String? = when (source) {
                AuthTokenSource.RICHIE_TOKEN -> entitlementsProvider?.jwt
                // runBlocking holds the fetch worker thread until the suspending token call
                // finishes.
                AuthTokenSource.OAUTH2_ID -> runBlocking { oauth2LoginManager!!.idToken() }
                AuthTokenSource.OAUTH2_ACCESS -> runBlocking { oauth2LoginManager!!.accessToken() }
            }

            return if (token == null) {
                Log.warn("URL $url requires authorization header but we don't have a token")
                null
            } else {
                "Bearer $token"
            }
        }
    }


    init {
        // The binding must exist before the evaluated fetch definition can refer to fetchObject.
        jsEngine.set("fetchObject", CustomFetchInterface::class.java, customFetchInterface)
        jsEngine.evaluate(
            """var fetch = function(url) {
                return fetchObject.customFetch(url);
            }"""
        )
    }

    fun evaluateScript(script: String): Any? = jsEngine.evaluate(script)

    /**
     * This is read again on every access and is null while Provider.async is null, which leaves
     * RICHIE_TOKEN requests without a token.
     */
    val entitlementsProvider: EntitlementsProvider? get() = Provider.async?.entitlementsProvider

    val oauth2LoginManager: OAuth2LoginManager? get() = Provider.async?.oauth2LoginManager

    fun setJSContextObject(ob: Any, key: String) {
        // ob.toString() must be valid JSON. For example, key "cfg" with text {"a":1} evaluates var
        // cfg = JSON.parse("{\"a\":1}");.
        val jsonQuote = JSONObject.quote(ob.toString())
        jsEngine.evaluate("var $key = JSON.parse($jsonQuote);")
    }

}
