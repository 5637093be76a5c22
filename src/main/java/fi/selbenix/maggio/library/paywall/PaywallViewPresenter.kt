package fi.selbenix.maggio.library.paywall

import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.RequestCompletable

/**
 * Shows the paywall for an edition (or for the app when [edition] is null).
 */
interface PaywallViewPresenter {
    fun showPaywallViewIfNeeded(
        edition: Edition?,
        params: Map<String, String> = emptyMap(),
        completable: RequestCompletable? = null,
    )
}
