/*
 * Decides how to react when an edition fails to load with a download error, returning true when a
 * screen was shown. A configured asset for the error id comes first and leads to a paywall with
 * that asset. Otherwise entitlement errors lead to the standard paywall and a missing token to
 * modal sign-in, each only if the navigation coordinator allows it.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.EditionsErrorAssetMapping
import fi.selbenix.maggio.library.ui.NavigationCoordinator

public class EditionsDownloadFailurePaywallPresenter(
    private val editionsErrorAssetMapping: EditionsErrorAssetMapping?,
) {
    /**
     * Read from the provider on every access, so it may be null or differ between checks.
     */
    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    public fun handleEditionDidFailLoading(
        edition: Edition,
        error: DownloadInfoException
    ): Boolean {
        val errorId = EditionsErrorAssetMapping.ErrorId.fromException(error)
        val initialAsset = editionsErrorAssetMapping?.mapping
            ?.get(errorId)

        // Falls through to type-based handling when no asset is mapped, the coordinator is missing
        // or it returns false.
        if (initialAsset?.let { navigationCoordinator?.showPaywallWithInitialAsset(edition, it) } == true) {
            return true
        }

        return when (error) {
            DownloadInfoException.NoEntitlements,
            DownloadInfoException.EntitlementsExpired,
            DownloadInfoException.InvalidEntitlements,
            -> {
                if (navigationCoordinator?.canDisplayPaywall == true) {
                    navigationCoordinator?.showPaywallViewIfNeeded(edition)
                    true
                } else {
                    false
                }
            }

            DownloadInfoException.NoToken -> {
                if (navigationCoordinator?.canDisplaySignIn == true) {
                    navigationCoordinator?.showModalSignInView(edition, emptyMap(), null)
                    true
                } else {
                    false
                }
            }

            // Network and unknown failures show nothing and report the error as unhandled.
            DownloadInfoException.Network, DownloadInfoException.Unknown -> false
        }
    }
}
