/*
 * Receives messages posted by the paywall web page's JavaScript and forwards them to the Listener.
 * postMessage parses a JSON object, selects one of three message names and posts the matching
 * listener call to the main looper, because JavascriptInterface methods are called on a background
 * thread. An unknown name is logged as a warning, and malformed JSON or a missing key is logged as
 * an error without calling the listener.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import fi.selbenix.common.Log

import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
class PaywallJavascriptInterface(private val listener: Listener) {
    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(json: String) {
        try {
            val message = JSONObject(json)
            // get throws JSONException when "name" is missing. A non-string name matches none of
            // the branches and falls through to the warning.
            val name = message.get("name")
            if (name == "did_sign_in") {
                // The did_sign_in payload must be an object with email and userToken, and any
                // missing key throws before anything is posted. purchase_iap instead passes its
                // payload through as a string.
                val payload = message.getJSONObject("payload")
                val email = payload.getString("email")
                val userToken = payload.getString("userToken")
                handler.post {
                    listener.onSignIn(email, userToken)
                }
            } else if (name == "purchase_iap") {
                val payload = message.getString("payload")
                handler.post {
                    listener.onStartPurchase(payload)
                }
            } else if (name == "restore_purchases") {
                handler.post {
                    listener.onRestorePurchases()
                }
            } else {
                Log.warn("Cannot handle JSON: $json")
            }
        } catch (e: JSONException) {
            Log.error(e)
        }
    }

    interface Listener {
        fun onSignIn(email: String, userToken: String)

        fun onStartPurchase(payload: String)

        fun onRestorePurchases()
    }
}
