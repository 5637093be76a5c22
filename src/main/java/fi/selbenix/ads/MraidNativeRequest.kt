/*
 * Performs one HTTP request on behalf of a page. The payload's url, method, headers and body
 * configure a memory download from the queue's factory, and the completion listener turns the
 * outcome into a quoted JSON string for the callback. An unusable URL is answered at once with an
 * error, and no request is made.
 */
package fi.selbenix.ads

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import org.json.JSONObject

/**
 * Makes HTTP requests for a page ("richie.nativeRequest"), so it can reach servers its own origin
 * may not. The payload is `{"url", "method"?, "headers"?, "body"?}`; the answer, handed over as a
 * quoted JSON string, is `{"status", "body", "headers"}` or `{"error"}`.
 */
class MraidNativeRequest(private val queue: IUrlDownloadQueue) {
    fun interface Callback {
        fun onResponse(response: String)
    }

    fun handleNativeRequest(payload: JSONObject, callback: Callback) {
        val url = URLDownload.getUrlFromString(payload.optString("url", null))
        if (url == null) {
            callback.onResponse(JSONObject.quote(JSONObject().put("error", "invalid url").toString()))
            return
        }
        val download = queue.urlDownloadFactory.downloadToMemory(url)
        // "post" becomes POST, and a method without a matching RequestMethod, such as PROPFIND,
        // falls back to GET.
        val method = payload.optString("method", "GET").uppercase()
        download.requestMethod = URLDownload.RequestMethod.entries.firstOrNull { it.name == method }
            ?: URLDownload.RequestMethod.GET
        payload.optJSONObject("headers")?.let { headers ->
            headers.keys().forEach { name -> download.setRequestHeader(name, headers.optString(name)) }
        }
        if (payload.has("body")) {
            download.bytesToUpload = payload.optString("body").toByteArray(Charsets.UTF_8)
        }
        // The request is not retried, so the page gets the outcome of a single attempt.
        download.setMaxRetryCount(0)
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, completed: Boolean, error: Exception?) {
                // Any completed request gives a status object, a 404 included; only a request that
                // did not complete gives an error object.
                val response = if (completed) {
                    JSONObject()
                        .put("status", download.httpStatusCode)
                        .put("body", download.responseAsUTF8String ?: "")
                        .put("headers", JSONObject(download.responseHeaders ?: emptyMap<String, String>()))
                } else {
                    JSONObject().put("error", error?.message ?: "request failed")
                }
                // Quoting wraps the JSON text as one string literal for the page.
                callback.onResponse(JSONObject.quote(response.toString()))
            }
        })
        queue.queueDownload(download)
    }
}
