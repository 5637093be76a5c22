/*
 * Receives JSON messages from a WebView's JavaScript and handles only the save_local_feed_id_list
 * message. For that message it passes the payload's feed ids to the listener on the main thread.
 * Other messages are logged, and malformed JSON is logged instead of thrown.
 */
package fi.selbenix.maggio.library.localnews

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import fi.selbenix.common.Log
import org.json.JSONException
import org.json.JSONObject

class LocalNewsEditorJavascriptInterface(private val listener: Listener) {
    /**
     * JavascriptInterface methods run on a WebView background thread, so the handler moves the
     * listener call onto the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())

    interface Listener {
        fun onSaveIdList(idList: Array<String>)
    }

    @Suppress("NewApi")
    @JavascriptInterface
    fun postMessage(json: String) {

        try {
            val jsonObject = JSONObject(json)
            if (jsonObject["name"] == "save_local_feed_id_list") {
                val message = jsonObject.getJSONObject("payload")
                val idListJson = message.getJSONArray("feed_id_list")
                // A missing payload or feed_id_list throws JSONException, which is logged below.
                val idList = Array(idListJson.length()) { i -> idListJson.getString(i) }
                handler.post { listener.onSaveIdList(idList) }
            } else {
                Log.warn("Cannot handle JSON: $json")
            }
        } catch (e: JSONException) {
            Log.error(e)
        }
    }
}
