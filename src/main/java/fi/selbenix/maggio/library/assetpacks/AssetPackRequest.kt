/*
 * Downloads an asset pack described by a manifest URL into a base directory and hands the result
 * back through a one-shot callback. requestAssetPack stores the completion and then works on the
 * file-system executor. There it derives a manifest path and an "-assets" directory path from the
 * URL, creates the directory and starts the manifest download with this object as delegate. The
 * success and fail callbacks clear the download and post the completion on the callback queue.
 * They pass an AssetPack and true, or null and false, and then drop the completion.
 * existingAssetPack reuses an earlier pack when both the manifest file and its assets directory
 * are on disk.
 */
package fi.selbenix.maggio.library.assetpacks

import android.util.DisplayMetrics
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.async.RunnableHandlerQueue
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.richiefetch.download.Download
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File

internal class AssetPackRequest(
    private val manifestUrl: String,
    private val baseDir: String,
    private val fetch: Fetch,
    private val displayDpiScale: Float,
    private val drawableTargetDensity: DisplayMetrics
) : Download.DownloadDelegate {
    companion object {
        const val MAGGIO_ASSETS_DIR = "MaggioAssets"
    }

    private val callbackQueue = RunnableHandlerQueue().newQueue()
    private val backgroundExecutor = ExecutorPool.fsExecutor

    private var download: Download? = null
    private var completion: ((AssetPack?, Boolean) -> Unit)? = null

    private fun assetsDirPath(): String {
        // Both paths share one name derived from the URL: for a name N the manifest is baseDir/N
        // and its assets are baseDir/N-assets, which is the pairing OldAssetPackCleaner keeps.
        val fileName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl) + "-assets"
        return File(baseDir, fileName).absolutePath
    }

    private fun manifestFilePath(): String {
        val safeName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)
        if (safeName == null) {
            RichieErrorReporting.sendErrorReport("Could not generate manifest filename", "Context", mapOf("URL" to manifestUrl))
            // The empty path is the failure signal: requestAssetPack checks for it and ends with
            // (null, false), and existingAssetPack finds no file there and returns null.
            return ""
        }
        return File(baseDir, safeName).absolutePath
    }

    override fun onDownloadSuccess(download: Download) {
        this.download = null
        val assetPack = AssetPack(assetsDirPath(), drawableTargetDensity, displayDpiScale)
        // Posting runs the completion on the callback queue instead of the download's thread, and
        // clearing it afterwards means it is invoked at most once.
        callbackQueue.post {
            completion?.invoke(assetPack, true)
            completion = null
        }
    }

    override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
    }

    override fun onDownloadFail(download: Download, exception: Exception?) {
        this.download = null
        callbackQueue.post {
            completion?.invoke(null, false)
            completion = null
        }
    }

    override fun onDownloadProgress(download: Download, bytesDownloaded: Long, totalBytes: Long) {
    }

    /**
     * The pack downloaded earlier from the same manifest, or null when there is none.
     */
    fun existingAssetPack(): AssetPack? {
        // Both checks are needed because requestAssetPack creates the assets directory before the
        // download starts, so the directory alone does not show a finished download.
        if (!File(manifestFilePath()).isFile || !File(assetsDirPath()).isDirectory) return null
        return AssetPack(assetsDirPath(), drawableTargetDensity, displayDpiScale)
    }

    fun requestAssetPack(completion: (AssetPack?, Boolean) -> Unit) {
        // Set before the background work so that early failures and the later delegate callbacks
        // all report to this same completion.
        this.completion = completion
        backgroundExecutor.execute {
            val manifestPath = manifestFilePath()
            if (manifestPath.isEmpty()) {
                callbackQueue.post {
                    this.completion?.invoke(null, false)
                    this.completion = null
                }
                return@execute
            }
            val assetsDirPath = assetsDirPath()
            val assetsDir = File(assetsDirPath)
            if (!assetsDir.exists()) {
                if (!assetsDir.mkdirs()) {
                    RichieErrorReporting.sendErrorReport("Could not create asset pack dir", "Extra info", mapOf("Asset dir" to assetsDir))
                    callbackQueue.post {
                        this.completion?.invoke(null, false)
                        this.completion = null
                    }
                    return@execute
                }
            }
            // The outcome arrives later through onDownloadSuccess or onDownloadFail, each of which
            // posts to the callback queue.
            download = fetch.startDownloadingManifest(manifestUrl, manifestPath, assetsDirPath, this)
        }
    }
}
