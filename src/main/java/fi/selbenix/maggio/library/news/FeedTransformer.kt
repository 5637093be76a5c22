package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.javascript.JavaScriptEngine

/**
 * Runs the app config's feed filter (newsConfig feedFilterFunctionJs), a JavaScript function
 * expression `function(input, feedId, context)` that returns the changed feed or article object.
 * The input is the parsed JSON, feedId the feed's id (null for an article document) and context
 * the analytics context. A failing or empty result gives null, so callers keep the original JSON.
 */
class FeedTransformer(
    private val functionString: String,
    private val analyticsContextProvider: AnalyticsContextProvider,
) {
    fun transform(json: String, feedId: String?): String? = run(json, feedId)

    fun transformArticle(json: String): String? = run(json, null)

    private fun run(json: String, feedId: String?): String? {
        val engine = JavaScriptEngine()
        return try {
            engine.set("transformInput", MergeCallerMerge.Companion.JSStringProvider::class.java, stringProvider(json))
            engine.set("transformContext", MergeCallerMerge.Companion.JSStringProvider::class.java, stringProvider(Gson().toJson(analyticsContextProvider.analyticsContext())))
            val script = """
                var transformFunction = ($functionString);
                JSON.stringify(transformFunction(JSON.parse(transformInput.getString()), ${Gson().toJson(feedId)}, JSON.parse(transformContext.getString())));
            """
            (engine.evaluate(script) as? String)?.takeUnless { it.isEmpty() || it == "undefined" || it == "null" }
        } catch (t: Throwable) {
            Log.warn("Feed transform failed: $t")
            null
        } finally {
            engine.close()
        }
    }

    private fun stringProvider(value: String) = object : MergeCallerMerge.Companion.JSStringProvider {
        override fun getString(): String = value
    }
}
