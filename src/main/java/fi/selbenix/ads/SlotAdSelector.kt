/*
 * Runs an ad-selection script in an embedded JavaScript engine and forwards slot ad calls to the
 * script's selector object. The constructor creates the engine, exposes a global-parameter store
 * to the script as window, evaluates the script and keeps the selector instance in the script
 * variable as, which every later call uses. Each method builds a script call, logs and swallows
 * failures, and returns null where a value is expected.
 */
package fi.selbenix.ads

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.javascript.JavaScriptEngine
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class SlotAdSelector(
    adSelectorJavascript: String,
    globalParameters: ReadWriteKeyValueStore
) : ISlotAdSelector {

    /**
     * Null when engine creation failed or after release, and each method reaches the engine only
     * through safe calls.
     */
    private var jsEngine: JavaScriptEngine?

    init {
        jsEngine = try {
            JavaScriptEngine()
        } catch (error: Error) {
            Log.error("Could not create JavaScript engine. Slot ads are effectively disabled.")
            Log.error(error)
            null
        }
        // Binds the store bridge as the script's window object, so the script reads and writes
        // global parameters through it.
        jsEngine?.set("window", AdSelectorJavaInterface::class.java,
            object : AdSelectorJavaInterface {
                override fun richieGlobalParams(key: String?): String? = key?.let { globalParameters.get(it) }
                override fun setRichieGlobalParams(key: String?, value: String?, expiry: Int) {
                    key?.let {
                        // A positive expiry is passed on as a Double, so 3600 becomes 3600.0,
                        // while zero or a negative value stores without expiry. A null key is
                        // ignored.
                        if (expiry > 0) {
                            globalParameters.set(it, value, expiry.toDouble())
                        } else {
                            globalParameters.set(it, value)
                        }
                    }
                }
            })
        jsEngine?.evaluate(adSelectorJavascript)
        // Must run after the script is evaluated, since it needs adSelector to be defined, and the
        // as variable it creates is used by every later call.
        jsEngine?.evaluate("var as = adSelector.getInstance()")
    }

    private fun adDidDisplayMessage(identifier: String, slotName: String): String =
        "Ad identifier: ${identifier}, slot name: ${slotName}"

    private fun adDidNotDisplayMessage(identifier: String, slotName: String): String =
        "Ad identifier: ${identifier}, slot name: ${slotName}"

    private fun enableAdIdentifierMessage(identifier: String): String =
        "Identifier: ${identifier}"

    private fun getAdParametersMessage(params: String): String =
        "Parameters: ${params}"

    private fun setStateMessage(state: String): String =
        "State: ${state}"

    override fun adDidDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "${adIdentifier}, ${slotName}" }
        try {
            // JSONObject.quote turns each argument into a quoted, escaped string literal, so quote
            // characters inside an identifier cannot break the generated script.
            jsEngine?.evaluate("as.didShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "${adIdentifier}, ${slotName}" }
        try {
            jsEngine?.evaluate("as.didNotShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }

    override fun enableAd(identifier: String) {
        Log.debug { "Enabling ad: ${identifier}" }
        try {
            jsEngine?.evaluate("as.enableAd(${JSONObject.quote(identifier)})")
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }

    override fun getAd(slot: String): String? {
        Log.debug { "slot: ${slot}" }
        // Building params with JSONObject escapes the slot name: slot top yields
        // {"slotName":"top"}, which is passed to getAd as an object literal.
        val params = JSONObject().put("slotName", slot).toString()
        return try {
            jsEngine?.evaluate("JSON.stringify(as.getAd(${params}))") as String?
        } catch (exception: Exception) {
            Log.error(exception)
            null
        }
    }

    override fun getAdList(): List<SlotAdInfo>? {
        return try {
            // With a null engine the cast to String fails, so the catch returns null.
            val ads = jsEngine?.evaluate("JSON.stringify(as.getAdList())") as String
            val list = mutableListOf<SlotAdInfo>()
            val adsJSONArray = JSONArray(ads)
            for (i in 0 until adsJSONArray.length()) {
                val adJSONObject = adsJSONArray.getJSONObject(i)
                // getString throws on a missing id or url and URL throws on a malformed address,
                // and either makes the catch return null for the whole list instead of a partial
                // one. optLong yields 0 when byteSize is absent.
                SlotAdInfo(
                    id = adJSONObject.getString("id"),
                    url = URL(adJSONObject.getString("url")),
                    /** The byteSize value might be missing. */
                    byteSize = adJSONObject.optLong("byteSize")
                ).also {
                    list.add(it)
                }
            }
            list
        } catch (exception: Exception) {
            Log.error(exception)
            null
        }
    }

    override fun getState(): String? {
        return try {
            // A null engine fails the cast here too, so the catch returns null.
            jsEngine?.evaluate("as.getState()") as String
        } catch (exception: Exception) {
            Log.error(exception)
            null
        }
    }

    override fun release() {
        // Closing and then clearing the field turns later calls into no-ops, and a repeated
        // release does nothing.
        if (jsEngine != null) {
            jsEngine?.close()
            jsEngine = null
        }
    }

    override fun setState(state: String) {
        try {
            jsEngine?.evaluate("as.setState(${JSONObject.quote(state)})")
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }

    /**
     * Implemented in the constructor and bound as window, so the script calls these methods by
     * these names.
     */
    interface AdSelectorJavaInterface {
        fun richieGlobalParams(key: String?): String?
        fun setRichieGlobalParams(key: String?, value: String?, expiry: Int)
    }

}
