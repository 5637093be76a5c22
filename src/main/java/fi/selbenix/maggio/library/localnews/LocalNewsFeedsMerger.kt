/*
 * Merges several raw JSON feeds into one JSON string by running a JavaScript merge function. The
 * "articles" list is pulled out of each feed, and the lists are serialized into one array. The
 * script defines the function, calls merge(feeds) and stringifies the result as an object with an
 * articles field. Null is returned on empty input, a missing function, a script failure, or an
 * empty, undefined or null result.
 */
package fi.selbenix.maggio.library.localnews

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapperArray
import fi.selbenix.common.javascript.JavaScriptEngine
import java.util.HashMap

/**
 * Feeds merger based on a JavaScript function.
 */
class LocalNewsFeedsMerger(private val functionProvider: () -> String?) {
    fun merge(feeds: List<String>): String? {
        if (feeds.isEmpty()) {
            return null
        }

        // Called on every merge, so the function text is fetched from its source each time.
        val function = functionProvider() ?: return null

        val engine = JavaScriptEngine()

        // Feeds that fail to parse or have no "articles" list are skipped; three inputs with one
        // malformed feed yield two lists.
        val parsedFeeds: List<List<*>> = feeds.mapNotNull { feed ->
            try {
                val parsedFeed = ObjectMapper().readValue(feed, HashMap::class.java)
                (parsedFeed as? Map<*, *>)?.get("articles") as? List<*>

            } catch (t: Throwable) {
                fi.selbenix.common.Log.warn(t)
                null
            }
        }

        val jsonFeeds = AnalyticsJsonWrapperArray(parsedFeeds).toString()

        // The function text must define a global merge taking the array of article lists; the
        // value of the last expression is what evaluate returns.
        val script = """
            ${function}

            var feeds = $jsonFeeds

            var mergedFeed = { "articles" : merge(feeds) }

            JSON.stringify(mergedFeed)
        
        """
        val stringFeed: String = try {
            engine.evaluate(script) as String
        } catch (e: Exception) {
            fi.selbenix.common.Log.error(e)
            // The engine is closed on the failure path as well as after a successful evaluation.
            engine.close()
            return null
        }

        engine.close()

        return if (stringFeed != "undefined" && stringFeed != "null" && stringFeed.isNotBlank()) {
            stringFeed
        } else {
            null

        }
    }
}
