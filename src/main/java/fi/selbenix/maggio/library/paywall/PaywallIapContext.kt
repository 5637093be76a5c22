/*
 * Follows in-app purchase and restore progress for the paywall by implementing
 * PurchaseManager.Events, turning billing callbacks into analytics events and listener calls.
 * Single products and subscription products arrive separately, and onUpdateIapProductsCallback
 * fires only once both lists are non-null. A purchase is expected to begin with onStartPurchase,
 * which records productBeingPurchased; the later success, failure or cancel handlers read that
 * field, report it and clear it. Completed purchases and restores first write the descriptions to
 * the profile gateway and refresh entitlements, and only then run their follow-up callbacks.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * restoreIsTriggeredByUser is asked again at each restore event, so restore analytics are written
 * only when it returns true at that moment. onRestoreSubscriptionCallback receives the
 * descriptions with false on success, or null with true on failure.
 */
class PaywallIapContext(
    private val restoreIsTriggeredByUser: () -> Boolean,
    private val onRestoreSubscriptionCallback: ((InAppPurchaseDescriptions?, hasFailed: Boolean) -> Unit)? = null
) : PurchaseManager.Events {

    var onUpdateIapProductsCallback: (() -> Unit)? = null
    /**
     * Resolved once at construction; if the gateway is not configured by then, this instance never
     * writes purchases to it, even if it is configured later.
     */
    private val userProfilePurchasedProductsGateway = if (!UserProfilePurchasedProductsGateway.isConfigured()) {
        null
    } else {
        UserProfilePurchasedProductsGateway
    }
    var restoredActiveSubscriptionCallback: (() -> Unit)? = null
    /**
     * Set from the gateway when a restore starts and replaced by the restored descriptions when
     * the restore completes.
     */
    private var currentProducts: InAppPurchaseDescriptions? = null
    private var singleProducts: List<InAppBillingProduct>? = null
    private var subscriptionProducts: List<InAppBillingProduct>? = null
    /**
     * Non-null only between onStartPurchase and the next success, failure or cancel outcome; a
     * second start before an outcome overwrites it.
     */
    private var productBeingPurchased: InAppBillingProduct? = null
    var purchaseErrorListener: PurchaseErrorListener? = null

    interface PurchaseErrorListener {
        fun onPurchaseError(skuString: String)
    }

    private fun checkProductsUpdated() {
        // A null list means that load has not reported yet; for example, if singles have arrived
        // but subscriptions have not, the callback waits. A failed load leaves its list null
        // because the failure handlers do nothing, and once both lists are set, any later update
        // fires the callback again.
        if (singleProducts == null || subscriptionProducts == null) {
            return
        }
        onUpdateIapProductsCallback?.invoke()
    }

    private fun analyticsPurchaseBegan(iapProduct: InAppBillingProduct) {
        val event = createIapProductEvent(
                eventType = "IAP Purchase Began",
                iapProduct = iapProduct
        )
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseCanceled(iapProduct: InAppBillingProduct) {
        val event = createIapProductEvent(
                eventType = "Purchase Cancelled",
                iapProduct = iapProduct
        )
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseFailed(iapProduct: InAppBillingProduct) {
        val event = createIapProductEvent(
                eventType = "Purchase Failed",
                iapProduct = iapProduct
        )
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseSucceeded(iapProduct: InAppBillingProduct) {
        val event = createIapProductEvent(
                eventType = "Purchase Successful",
                iapProduct = iapProduct
        )
        LibraryAnalytics.write(event)
    }

    /**
     * Every purchase event carries the same three attributes, all taken from the product in
     * flight.
     */
    private fun createIapProductEvent(eventType: String, iapProduct: InAppBillingProduct): Event {
        return Event
                .create(eventType)
                .withAttribute("PriceGross", iapProduct.getPriceForAnalytics())
                .withAttribute("PurchaseType", iapProduct.getTypeForAnalytics())
                .withAttribute("Currency", iapProduct.priceCurrencyCode)
    }

    private fun getEntitlementsProvider(): EntitlementsProvider? {
        return Provider.async?.entitlementsProvider
    }

    private fun purchaseCanceled() {
        // An outcome with no recorded product, such as a repeated callback after the field was
        // cleared, is only logged, with no listener call and no analytics.
        val iapProduct = productBeingPurchased
        if (iapProduct == null) {
            Log.error("No product being purchased!")
            return
        }

        // The listener gets the product identifier on a cancel just as it does on a failure.
        purchaseErrorListener?.onPurchaseError(iapProduct.identifier)
        analyticsPurchaseCanceled(iapProduct)
        productBeingPurchased = null
    }

    private fun purchaseFailed() {
        val iapProduct = productBeingPurchased
        if (iapProduct == null) {
            Log.error("No product being purchased!")
            return
        }
        purchaseErrorListener?.onPurchaseError(iapProduct.identifier)
        analyticsPurchaseFailed(iapProduct)
        productBeingPurchased = null
    }

    private fun purchaseSucceeded() {
        val iapProduct = productBeingPurchased

        if (iapProduct == null) {
            Log.error("No product being purchased!")
            return
        }

        analyticsPurchaseSucceeded(iapProduct)
        productBeingPurchased = null
    }

    /**
     * onComplete runs immediately when there is no entitlements provider, no refresh observable,
     * or subscribeBy returns null. Otherwise it runs only when the handler passed to subscribeBy
     * is invoked.
     */
    private fun updateEntitlementsWithPurchases(
            purchaseDescriptions: InAppPurchaseDescriptions,
            onComplete: () -> Unit
    ) {
        // The gateway is updated first, before any entitlement refresh is requested.
        userProfilePurchasedProductsGateway?.purchasedProducts = purchaseDescriptions
        val entitlementProvider = getEntitlementsProvider()
        if (entitlementProvider == null) {
            onComplete.invoke()
            return
        }
        val entitlementsCallback = entitlementProvider.refreshEntitlementsIgnoringExpiryWithCallback()
        if (entitlementsCallback == null) {
            onComplete.invoke()
            return
        }
        val observer = entitlementsCallback.subscribeBy {
            onComplete.invoke()
        }
        if (observer == null) {
            onComplete.invoke()
        }
    }

    /**
     * Singles are searched first, so an identifier present in both lists resolves to the single
     * product. The result is null when neither list contains it or neither list has loaded.
     */
    fun productForIdentifier(identifier: String): InAppBillingProduct? {
        val singleIapProduct = singleProducts?.find { iapProduct ->
            iapProduct.identifier == identifier
        }

        val subscriptionIapProduct = subscriptionProducts?.find { iapProduct ->
            iapProduct.identifier == identifier
        }

        return singleIapProduct ?: subscriptionIapProduct
    }

    override fun onSubscriptionProducts(products: List<InAppBillingProduct>) {
        subscriptionProducts = products
        checkProductsUpdated()
    }

    override fun onPurchaseCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        // A purchase counts as successful only after the entitlement update completes, and only if
        // one was started here. purchaseSucceeded clears the record, so a repeated completion does
        // nothing.
        updateEntitlementsWithPurchases(inAppPurchaseDescriptions) {
            if (productBeingPurchased != null) {
                purchaseSucceeded()
            }
        }
    }

    override fun onRestoreCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        // The completion steps run in this order: analytics, then the restore callback with
        // hasFailed false, then the active-subscription callback. The last one runs only if at
        // least one subscription was restored, so an empty subscriptions list skips it.
        updateEntitlementsWithPurchases(inAppPurchaseDescriptions) {
            if (restoreIsTriggeredByUser()) {
                LibraryAnalytics.write(Event.create("Restore Completed"))
            }
            onRestoreSubscriptionCallback?.invoke(inAppPurchaseDescriptions, false)
            if (inAppPurchaseDescriptions.subscriptions.isNotEmpty()) {
                restoredActiveSubscriptionCallback?.invoke()
            }
            currentProducts = inAppPurchaseDescriptions
        }
    }

    override fun onRestoreFailed() {
        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(Event.create("Restore Failed"))
        }
        // A failed restore leaves the gateway and entitlements untouched and passes null
        // descriptions with true.
        onRestoreSubscriptionCallback?.invoke(null, true)
    }

    override fun onPurchaseFailed() {
        purchaseFailed()
    }

    override fun onPurchaseCanceled() {
        purchaseCanceled()
    }

    /**
     * A purchase that could not start is reported the same way as a failed one, so it still relies
     * on productBeingPurchased having been set by onStartPurchase.
     */
    override fun onStartPurchaseFailed() {
        purchaseFailed()
    }

    override fun onSingleProductsFailed() {
    }

    override fun onStartPurchase(product: InAppBillingProduct) {
        productBeingPurchased = product
        analyticsPurchaseBegan(product)
    }

    override fun onSubscriptionProductsFailed() {
    }

    override fun onSingleProductsReceived(products: List<InAppBillingProduct>) {
        singleProducts = products
        checkProductsUpdated()
    }

    override fun onRestoreStarted() {
        // Takes a snapshot of the purchases already stored before the restore, or null when there
        // is no gateway.
        currentProducts = userProfilePurchasedProductsGateway?.purchasedProducts
        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(Event.create("Restore Began"))
        }
    }

    override fun onPurchaseStarted() {
    }

    override fun onSingleProductsUpdating() {
    }

    override fun onSubscriptionProductsUpdating() {
    }
}
