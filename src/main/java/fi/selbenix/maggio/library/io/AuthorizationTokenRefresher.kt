/*
 * Requests a fresh authorization token by POSTing the user's current Authorization header to an
 * app-data endpoint. The endpoint is keyed by an identifier that the provider lambda supplies on
 * every refresh call. On a 200 or 206 response whose JSON body holds "refreshed_token", it stores
 * the token on the UserProfile. Each early exit and each listener branch reports its outcome to
 * completion with a single call. The two private helpers turn the raw body into the token, or into
 * null on any parse problem.
 */
package fi.selbenix.maggio.library.io

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

class AuthorizationTokenRefresher(private val appdataNetworking: IUrlDownloadQueue, private val userProfile: UserProfile, private val authorizationIdentifierProvider: () -> String) {
    /**
     * Null or non-JSON text yields null instead of throwing.
     */
    private fun getJSONResponse(response: String?): JSONObject? {
        return try {
            if (response != null) JSONObject(response) else null;
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Returns null when there is no object or "refreshed_token" is absent.
     */
    private fun getAuthToken(jsonResponse: JSONObject?): String? {
        return try {
            jsonResponse?.getString("refreshed_token");
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * A failure building the URL is logged and reported as false before any download exists.
     */
    fun refresh(completion: (success: Boolean) -> Unit) {
        val appDataURL: URL
        try {
            appDataURL = URL("https://appdata.example/auth/v1/refreshtoken?identifier=${authorizationIdentifierProvider()}")
        } catch (e: Exception) {
            Log.error(e)
            completion(false)
            return
        }

        val download = appdataNetworking.urlDownloadFactory.downloadToMemory(appDataURL)
        download.requestMethod = URLDownload.RequestMethod.POST

        // This check runs before a listener is set or anything is queued, so a missing
        // authorization sends no request.
        if (userProfile.authorization != null) {
            download.setRequestHeader("Authorization", userProfile.authorization)
        } else {
            Log.error("There is no authorization to be refreshed")
            completion(false)
            return
        }

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(thisDownload: URLDownload, success: Boolean, e: Exception?) {
                // Only 200 and 206 count as success. A missing body becomes empty bytes, which
                // fails JSON parsing and ends in false.
                if (success && (thisDownload.httpStatusCode == HttpURLConnection.HTTP_OK || thisDownload.httpStatusCode == HttpURLConnection.HTTP_PARTIAL)) {
                    val jsonBytes = thisDownload.downloadedBytes ?: byteArrayOf()
                    val jsonString = String(jsonBytes, Charset.forName("UTF-8"))
                    val jsonResponse = getJSONResponse(jsonString)
                    val freshAuthorizationToken = getAuthToken(jsonResponse);

                    if (freshAuthorizationToken != null) {
                        userProfile.setTokenAuthorization(freshAuthorizationToken);
                        completion(true)
                    } else {
                        completion(false)
                    }
                } else {
                    completion(false)
                }
            }
        })

        // Completion runs later, from the listener, not within this call.
        appdataNetworking.queueDownload(download)
    }
}
