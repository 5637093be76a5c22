package fi.selbenix.maggio.library.service

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Downloads the app config of [appId] from the distribution service at [url] (conditionally, with
 * the stored ETag), stores it in the user profile, and then brings the asset pack of the config up
 * to date.
 */
class AppConfigUpdater(
    private val context: Context,
    private val appId: String,
    private val userProfile: UserProfile,
    private val url: String,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val assetPackDownloader: AssetPackDownloader,
) {
    sealed class Result {
        object Updated : Result()

        object NotUpdated : Result()

        class Failed(val httpStatusCode: Int?) : Result()
    }

    /** `<endpoint>/maggio/<appId>/appconfig.json` (the SDK's own config lives under `/richie-sdk/`). */
    val appConfigUrl: URL
        get() = URL("${url.trimEnd('/')}/maggio/${java.net.URLEncoder.encode(appId, "UTF-8")}/appconfig.json")

    private suspend fun downloadAppConfig(): Result {
        val queue = urlAsyncFactory.queue
        val download = queue.urlDownloadFactory.downloadToMemory(appConfigUrl)
        return suspendCancellableCoroutine { continuation ->
            EtagDownload(download, queue).download(object : EtagDownload.Delegate {
                override var etag: String?
                    // Without a stored config a "not modified" answer would leave nothing to use.
                    get() = if (userProfile.hasAppConfig()) userProfile.appConfigETag else null
                    set(value) {
                        newEtag = value
                    }

                private var newEtag: String? = null

                override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                    val outcome = when (result) {
                        EtagDownload.Result.SUCCESS -> {
                            val raw = download.getResponseAsUTF8String()
                            if (raw == null) {
                                Result.Failed(download.httpStatusCode)
                            } else {
                                userProfile.setAppConfig(raw, newEtag)
                                // A body that doesn't parse was dropped by the profile.
                                if (userProfile.hasAppConfig()) Result.Updated else Result.Failed(download.httpStatusCode)
                            }
                        }
                        EtagDownload.Result.NOT_MODIFIED -> Result.NotUpdated
                        EtagDownload.Result.FAILED -> Result.Failed(download.httpStatusCode.takeIf { it > 0 })
                    }
                    if (continuation.isActive) continuation.resume(outcome)
                }
            })
        }
    }

    suspend fun updateAppConfigAndAssetPack(): Result {
        val result = downloadAppConfig()
        Log.debug { "App config update from $appConfigUrl: $result" }
        // The asset pack follows the config in use, also when the config didn't change.
        val manifestUrl = userProfile.appConfig?.assetPackManifestUrl
        if (manifestUrl != null) {
            assetPackDownloader.updateAssetPack(manifestUrl)
        }
        return result
    }
}
