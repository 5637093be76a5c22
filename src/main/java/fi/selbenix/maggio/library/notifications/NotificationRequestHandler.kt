/*
 * Sends push-token register and deregister requests as JSON POST bodies to the registration URL
 * taken from the push notification config. When no config is available yet, requests are held in
 * memory until sendDeferredRequests is called. That call replays them through the same path.
 * Building and queueing each download is posted to the main looper. Its completion listener only
 * logs the outcome.
 */
package fi.selbenix.maggio.library.notifications

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONObject

class NotificationRequestHandler(
    private val downloadQueue: IUrlDownloadQueue,
    private val pushNotificationConfigProvider: PushNotificationConfigProvider
) {
    /**
     * Requests waiting for a config, kept in arrival order; they are retried only when
     * sendDeferredRequests runs.
     */
    private val deferredRequests = ArrayList<Request>()

    private fun deferRequestUntilUserProfileUpdate(request: Request) {
        Log.debug("Deferring request: $request")
        deferredRequests += request
    }

    /**
     * Both request types resolve to the same registrationUrl, so only the request body tells them
     * apart; a null result makes sendRequest defer the request.
     */
    private fun getRequestUrl(type: RequestType): URL? {
        val config = pushNotificationConfigProvider.pushNotificationConfig ?: return null
        return when (type) {
            RequestType.REGISTER -> config.registrationUrl
            RequestType.DEREGISTER -> config.registrationUrl
        }
    }

    private fun queueDownload(request: Request, url: URL) {
        Log.debug("Queueing request: $request")
        // Because the work is posted, this method returns before the download exists or is queued.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
            val notificationHttpMethod: URLDownload.RequestMethod = URLDownload.RequestMethod.POST
            val notificationHttpAcceptHeader: String = "application/json"
            download.setRequestMethod(notificationHttpMethod)
            download.setContentType(notificationHttpAcceptHeader)
            // The JSON body is sent as UTF-8 text of the object's string form.
            download.setBytesToUpload(request.body.toString().toByteArray(Charset.forName("UTF-8")))
            download.setListener(object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    val status = download.httpStatusCode
                    // Only 200, 201 and 206 count as success; any other status or a transport
                    // failure is only logged, and the request is neither retried nor deferred
                    // again.
                    if (success && (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_PARTIAL)) {
                        Log.debug("Request sent successfully: $request")
                    } else {
                        Log.debug("Sending request failed: $request")
                    }
                }
            })
            downloadQueue.queueDownload(download)
        }
    }

    /**
     * The URL is looked up anew on every call, so a request deferred earlier is sent as soon as a
     * config appears.
     */
    private fun sendRequest(request: Request) {
        val url = getRequestUrl(request.requestType)
        if (url != null) {
            queueDownload(request, url)
        } else {
            deferRequestUntilUserProfileUpdate(request)
        }
    }

    fun deregisterToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.DEREGISTER, body))
    }

    fun registerToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.REGISTER, body))
    }

    fun sendDeferredRequests() {
        Log.debug("")
        if (deferredRequests.size > 0) {
            Log.debug("Sending deferred requests.")
            // Requests that still have no URL are deferred again into the emptied list
            val requests = ArrayList(deferredRequests)
            deferredRequests.clear()
            for (request in requests) {
                sendRequest(request)
            }
        }
    }

    /**
     * Data-class toString is what the log lines print for each request, including the full JSON
     * body.
     */
    data class Request(
        val requestType: RequestType,
        val body: JSONObject
    )
}
