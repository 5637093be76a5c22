package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck

/**
 * Carries out what the user asks for in a purchase flow page: close it, buy a product, restore
 * purchases or (in debug pages) reset the meter.
 */
class PurchaseFlowInteractor(
    private val presenter: PurchaseFlowViewPresenter,
    private val purchaseManager: PurchaseManager?,
    private val iapContext: PaywallIapContext?,
    private val closeCallback: (() -> Unit)?,
) : PurchaseFlowViewPresenter.Listener {
    private fun close() {
        presenter.dispose(true)
        closeCallback?.invoke()
    }

    override fun onCloseButtonClicked() = close()

    override fun onCloseViewRequest() = close()

    override fun onResetMeterClicked() {
        presenter.paywall?.debug_resetMeter()
    }

    override fun onStartPurchase(productIdentifier: String) {
        val product = iapContext?.productForIdentifier(productIdentifier)
        if (product == null || purchaseManager == null) {
            // Without the store's product the purchase can't start; the page hears of the failure
            // after the presenter has shown the product as purchasing.
            Handler(Looper.getMainLooper()).post { presenter.onPurchaseError(productIdentifier) }
            return
        }
        // The store's answer (failed, cancelled) reaches this page, as NewsArticleFragment's purchases reach theirs.
        iapContext.purchaseErrorListener = presenter
        purchaseManager.purchaseWithSubscriptionUpgradeCheck(product)
    }

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }
}
