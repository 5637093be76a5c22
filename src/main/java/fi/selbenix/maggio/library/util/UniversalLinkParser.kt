/*
 * Runs a supplied JavaScript parser over a link and maps the JSON it returns to a
 * UniversalLinkParserResult. parse wraps tryParse, which calls the script's parse function in this
 * instance's engine and picks a subtype by result_type. Any failure ends as None. invalidate
 * closes the engine and is meant to be the last call.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import org.json.JSONException
import org.json.JSONObject

internal class UniversalLinkParser(val universalLinkParserJs: String) {
    private val jsEngine = JavaScriptEngine()

    fun invalidate() {
        jsEngine.close()
    }

    /**
     * Any Exception, not only JSONException, is logged at debug level and turned into None, so
     * callers get no exception from here.
     */
    fun parse(url: String): UniversalLinkParserResult = try {
        tryParse(url)
    } catch (e: Exception) {
        Log.debug("Error evaluating js $e")
        UniversalLinkParserResult.None
    }

    @Throws(JSONException::class)
    private fun tryParse(url: String): UniversalLinkParserResult {
        // The url is passed as a quoted, escaped string literal so it cannot alter the script.
        val uglifiedJs = "${universalLinkParserJs} \n JSON.stringify(parse(${JSONObject.quote(url)}));"

        // The whole script is sent again with every evaluation. A result that is not a String
        // means no match.
        val json = jsEngine.evaluate(uglifiedJs) as? String ?: return UniversalLinkParserResult.None
        // Blank output and the literal texts null and undefined count as no match and never reach
        // JSONObject.
        if (json.isBlank() || json == "null" || json == "undefined") return UniversalLinkParserResult.None

        val data = JSONObject(json)
        // A missing result_type reads as an empty string and, like an unknown type, falls through
        // to None. So does a known type that lacks its required key.
        when (data.optString("result_type")) {
            "none" -> return UniversalLinkParserResult.None
            "edition" -> {
                if (data.has("id")) {
                    // id wins when both id and title are present. page_number defaults to 1 when
                    // it is absent or not numeric.
                    return UniversalLinkParserResult.Edition.Id(
                        id = data.optString("id"),
                        page = data.optInt("page_number", 1),
                    )
                } else if (data.has("title")) {
                    // product_tag becomes an empty string when it is missing.
                    return UniversalLinkParserResult.Edition.Title(
                        title = data.optString("title"),
                        productTag = data.optString("product_tag"),
                        page = data.optInt("page_number", 1),
                    )
                }
            }
            "section_asset" -> {
                if (data.has("name")) {
                    return UniversalLinkParserResult.SectionAsset(
                        name = data.optString("name")
                    )
                }
            }
            "section_front" -> {
                if (data.has("id")) {
                    return UniversalLinkParserResult.SectionFront(data.getString("id"))
                } else if (data.has("url")) {
                    val url = data.getJSONObject("url")
                    // A missing params object is read as {}, which gives an empty map. Gson stores
                    // JSON numbers in this untyped map as Double, so 2 becomes 2.0.
                    val jsonString = url.optJSONObject("params")?.toString() ?: "{}"
                    @Suppress("UNCHECKED_CAST")
                    val paramsHash = Gson().fromJson(jsonString, HashMap::class.java) as? Map<String, Any>
                    return UniversalLinkParserResult.SectionFrontUrl(
                        path = url.optString("path"),
                        params = paramsHash ?: emptyMap(),
                    )
                }
            }
            "article" -> {
                if (data.has("id")) {
                    return UniversalLinkParserResult.Article(
                        id = data.getString("id")
                    )
                }
            }
        }
        return UniversalLinkParserResult.None
    }
}
