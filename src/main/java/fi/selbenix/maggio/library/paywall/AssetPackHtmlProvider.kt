/*
 * Resolves asset-pack HTML pages to files, and to paths inside the current asset pack. At
 * construction and on every asset-pack emission, it copies the supplied mraid.js into the pack's
 * assets directory if the file is not there yet. Lookups return null when there is no pack.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import java.io.File

class AssetPackHtmlProvider(
    private val assetPackSource: AssetPackSource,
    private val mraidFileProvider: () -> File?,
) {
    /**
     * This is a getter, not a stored value, so every lookup sees the pack the source holds at that
     * moment.
     */
    private val assetPack: AssetPack? get() = assetPackSource.assetPack

    init {
        ensureMraidExists()

        assetPackSource.assetPackObservable.subscribeBy {
            ensureMraidExists()
        }.ignoreDisposable()
    }

    private fun ensureMraidExists() {
        // The copy is skipped when the source file or the pack's assets directory is unavailable,
        // and an existing mraid.js is never overwritten.
        val mraidSource = mraidFileProvider() ?: return
        val assetsDir = assetPack?.assetsDir ?: return
        val mraidFile = File(assetsDir, "mraid.js")
        if (!mraidFile.exists()) {
            Helpers.copyFile(mraidSource, mraidFile)
        }
    }

    private val meteredArticleOverlayFile: File?
        get() = assetPack?.getFile("paymeter-overlay.html")

    private val paywallOverlayFile: File?
        get() = assetPack?.getFile("paywall-overlay.html")

    private val paywallScreenFile: File?
        get() = assetPack?.getFile("paywall.html")

    private val registerFile: File?
        get() = assetPack?.getFile("register.html")

    private val signInScreenFile: File?
        get() = assetPack?.getFile("sign-in.html")

    private fun htmlFile(filename: String): File? {
        return assetPack?.getFile(filename)
    }

    /**
     * Maps each fixed page to its own filename in the pack; File passes its name through
     * unchanged.
     */
    fun file(assetPackHtmlFile: AssetPackHtmlFile): File? {
        return when (assetPackHtmlFile) {
            is AssetPackHtmlFile.PaywallOverlay -> paywallOverlayFile
            is AssetPackHtmlFile.PaywallScreen -> paywallScreenFile
            is AssetPackHtmlFile.SignInScreen -> signInScreenFile
            is AssetPackHtmlFile.Register -> registerFile
            is AssetPackHtmlFile.MeteredArticleOverlay -> meteredArticleOverlayFile
            is AssetPackHtmlFile.File -> htmlFile(assetPackHtmlFile.filename)
        }
    }

    val hasAssetPack: Boolean
        get() = assetPack != null

    /**
     * Relativizes the page's parent directory URI against the assets directory URI. For existing
     * directories /a and /a/html this gives html/, and it gives null when there is no pack or no
     * file.
     */
    fun relativeAssetParent(assetPackHtmlFile: AssetPackHtmlFile): String? {
        assetPack?.assetsDir?.let {
            val assetsDir = File(it)
            file(assetPackHtmlFile)?.parent?.let {
                val file = File(it)
                return assetsDir.toURI().relativize(file.toURI()).toString()
            }
        }

        return null
    }
}
