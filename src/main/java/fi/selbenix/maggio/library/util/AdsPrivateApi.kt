package fi.selbenix.maggio.library.util

import fi.selbenix.ads.AdManager
import java.io.File

/**
 * Reaches AdManager's private mraid.js file through reflection (the same trick as
 * booklibraryui.AdsPrivateApi): the asset pack HTML pages load it beside themselves.
 */
internal object AdsPrivateApi {
    /** The ad manager's mraid.js, copied out of the assets on first use; null when it can't be reached. */
    fun getMraidFile(adManager: AdManager): File? =
        try {
            val method = AdManager::class.java.getDeclaredMethod("getMraidFile")
            method.isAccessible = true
            method.invoke(adManager) as File?
        } catch (e: Exception) {
            null
        }
}
