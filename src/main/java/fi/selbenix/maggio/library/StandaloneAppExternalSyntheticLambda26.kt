/*
 * Zero-argument callback chosen by classId. Id 0 passes the captured EntitlementsProvider to a
 * StandaloneApp helper, and any other id passes the captured NewsFeedDownloader to one of its own
 * helpers; the helper's result is returned.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.news.NewsFeedDownloader

class `StandaloneApp$$ExternalSyntheticLambda26`(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> StandaloneApp.`$r8$lambda$SmihDuxcYk8R5UesRGJtIXZGVDo`(
                captured as EntitlementsProvider?
            )
            else -> NewsFeedDownloader.`$r8$lambda$xBixDNBSxONFCtiUWwE_nFXCxl4`(
                captured as NewsFeedDownloader?
            )
        }
    }
}
