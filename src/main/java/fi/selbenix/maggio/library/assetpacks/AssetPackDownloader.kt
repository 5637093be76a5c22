package fi.selbenix.maggio.library.assetpacks

import android.app.Application
import fi.selbenix.common.Log
import fi.selbenix.common.richiefetch.Fetch
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Downloads the asset pack of the app config's manifest and makes it the current pack.
 */
class AssetPackDownloader(
    private val application: Application,
    private val fetch: Fetch,
    private val assetPackSource: AssetPackSource,
) {
    private val baseDir = File(application.filesDir, AssetPackRequest.MAGGIO_ASSETS_DIR).absolutePath
    private val oldAssetPackCleaner = OldAssetPackCleaner()

    /**
     * Returns true when the pack of [manifestUrl] is in use afterwards: freshly downloaded, or
     * (offline) the one downloaded earlier.
     */
    suspend fun updateAssetPack(manifestUrl: String): Boolean {
        val metrics = application.resources.displayMetrics
        val request = AssetPackRequest(manifestUrl, baseDir, fetch, metrics.density, metrics)
        val (assetPack, success) = suspendCancellableCoroutine { continuation ->
            request.requestAssetPack { pack, ok -> continuation.resume(pack to ok) }
        }
        val usedPack = if (success && assetPack != null) {
            assetPack
        } else {
            Log.warn("Asset pack download failed: $manifestUrl")
            request.existingAssetPack()
        } ?: return false
        assetPackSource.assetPack = usedPack
        oldAssetPackCleaner.cleanOtherAssetPacks(usedPack)
        return true
    }
}
