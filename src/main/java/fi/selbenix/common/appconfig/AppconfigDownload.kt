/*
 * Fetches the app config with an ETag-aware download and passes the text to the store. An offline
 * check comes first. Otherwise EtagDownload runs with a delegate that reads and writes the tag in
 * shared preferences and reports the outcome. A tag is offered only while the store holds a
 * config, and it is removed after any failure.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.EtagDownload.Result
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

class AppconfigDownload<T : SdkConfig>(
    url: URL,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    private val appconfigStore: AppconfigStore<T>,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider
) {
    private val download: EtagDownload = EtagDownload(
        downloadFactory.downloadToMemory(url),
        downloadQueue
    )

    fun download(completion: (Result) -> Unit) {
        // Returns before any download is queued, and leaves the stored tag untouched.
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            Log.debug { "Internet connection not available." }
            completion(Result.FAILED)
            return
        }

        download.download(object : EtagDownload.Delegate {
            override fun onDownloadCompleted(download: URLDownload, result: Result) {
                var result = result
                // SUCCESS is kept only if the body decodes and the store accepts it; otherwise it
                // becomes FAILED, so the tag is cleared below.
                if (result == Result.SUCCESS) {
                    val text = download.getResponseAsUTF8String()
                    if (text == null || !appconfigStore.setAppConfig(text)) {
                        result = Result.FAILED
                    }
                }
                if (result == Result.FAILED) {
                    val editor = preferences.edit()
                    editor.remove(etagPreferenceKey)
                    editor.apply()
                }
                // Any result other than SUCCESS or FAILED passes through unchanged and keeps the
                // tag.
                completion(result)
            }

            override var etag: String?
                get() {
                    // No tag is offered without a stored config, so the reply never depends on a
                    // copy that is missing.
                    if (appconfigStore.appconfig == null) {
                        return null
                    }
                    return preferences.getString(etagPreferenceKey, null)
                }
                set(etag) {
                    val editor = preferences.edit()
                    editor.putString(etagPreferenceKey, etag)
                    editor.apply()
                }
        })
    }

    companion object {
        private const val etagPreferenceKey = "richieappconfigetag"
    }
}
