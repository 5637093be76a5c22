package fi.selbenix.editions.internal.util

import fi.selbenix.ads.AdManager
import fi.selbenix.common.interfaces.AppdataNetworking

/**
 * Reaches the members of AdManager that its public API does not offer to this module.
 */
internal object AdsPrivateApi {
    /**
     * The AdManager the host already created, if any.
     */
    fun adManagerInstance(): AdManager? = AdManager.currentInstance()

    fun appdataNetworking(adManager: AdManager): AppdataNetworking =
        try {
            AdManager::class.java.getDeclaredMethod("getAppdataNetworking").let {
                it.isAccessible = true
                it.invoke(adManager) as AppdataNetworking
            }
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }

    /**
     * Whether slot ads are still being downloaded, so their flights are not known yet.
     */
    fun isDownloadingSlotAds(adManager: AdManager): Boolean =
        try {
            AdManager::class.java.getDeclaredMethod("isDownloadingSlotAds").let {
                it.isAccessible = true
                it.invoke(adManager) as Boolean
            }
        } catch (e: Exception) {
            false
        }
}
