/*
 * Constructing a manager at once starts two store product queries, one for subscriptions and one
 * for single products, and reports each to the events receiver. A purchase or a subscription
 * update opens the store sheet through the connector. Its outcome reaches
 * purchasesUpdatedListener, which fetches all purchases again before reporting completion.
 * Restores use the same fetch. Property order matters: the listener must exist before the
 * connector is built, and the init block runs after both. The caller must call dispose when the
 * screen is done with the manager.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

/**
 * The in-app purchases of the paywall through the Play store: loads the configured products,
 * starts purchases and restores earlier ones, and tells [events] how each step went. Where the
 * store is not available every step reports its failure, so nothing is bought.
 */
class PurchaseManager(
    private val context: Context,
    private val events: Events,
    subscriptionIds: List<String>,
    singleProductIds: List<String>,
) {
    /**
     * Each flow pairs a start event with one outcome. Products send Updating followed by Products,
     * Received or Failed. Purchases send StartPurchase followed by StartPurchaseFailed or
     * PurchaseStarted, and later Completed, Failed or Canceled. Restores send RestoreStarted
     * followed by Completed or Failed.
     */
    interface Events {
        fun onSubscriptionProductsUpdating()
        fun onSubscriptionProducts(products: List<InAppBillingProduct>)
        fun onSubscriptionProductsFailed()
        fun onSingleProductsUpdating()
        fun onSingleProductsReceived(products: List<InAppBillingProduct>)
        fun onSingleProductsFailed()
        fun onStartPurchase(product: InAppBillingProduct)
        fun onStartPurchaseFailed()
        fun onPurchaseStarted()
        fun onPurchaseCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions)
        fun onPurchaseFailed()
        fun onPurchaseCanceled()
        fun onRestoreStarted()
        fun onRestoreCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions)
        fun onRestoreFailed()
    }

    /**
     * The purchase list handed in is ignored. On OK the full set is fetched, so
     * onPurchaseCompleted carries every purchase the user owns, not only the new one.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult: BillingResult, _: List<Purchase>? ->
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> fetchAllPurchases(object : FetchAllPurchasesResult {
                override fun fetchFailed() = events.onPurchaseFailed()

                override fun fetchedSuccessfully(inAppPurchaseDescriptions: InAppPurchaseDescriptions) =
                    events.onPurchaseCompleted(inAppPurchaseDescriptions)
            })
            // Any response code other than OK or USER_CANCELED counts as a failed purchase.
            BillingClient.BillingResponseCode.USER_CANCELED -> events.onPurchaseCanceled()
            else -> events.onPurchaseFailed()
        }
    }

    private val connector = BillingServiceConnector(context, purchasesUpdatedListener)

    /**
     * The events receiver is called from inside the constructor, so it must be ready before create
     * returns. Each Updating event is sent before its query starts.
     */
    init {
        events.onSubscriptionProductsUpdating()
        // The ids are copied into a new ArrayList, so later changes to the caller's list do not
        // reach the query.
        connector.updateProductDetails(BillingServiceConnector.TYPE_SUBS, ArrayList(subscriptionIds), productsResult(
            onProducts = events::onSubscriptionProducts,
            onFailure = events::onSubscriptionProductsFailed,
        ))
        events.onSingleProductsUpdating()
        connector.updateProductDetails(BillingServiceConnector.TYPE_INAPP, ArrayList(singleProductIds), productsResult(
            onProducts = events::onSingleProductsReceived,
            onFailure = events::onSingleProductsFailed,
        ))
    }

    /**
     * Wraps a pair of callbacks as an UpdateProductsResult, so both product queries share one
     * adapter.
     */
    private fun productsResult(onProducts: (List<InAppBillingProduct>) -> Unit, onFailure: () -> Unit) =
        object : ProductDetailsUpdate.UpdateProductsResult {
            override fun productsUpdated(products: List<InAppBillingProduct>) = onProducts(products)

            override fun productUpdateFailed() = onFailure()
        }

    fun fetchAllPurchases(callback: FetchAllPurchasesResult) {
        connector.fetchAllPurchases(callback)
    }

    /**
     * Reports through the restore events rather than the purchase events, although it uses the
     * same fetch as a completed purchase.
     */
    fun restorePurchases() {
        events.onRestoreStarted()
        fetchAllPurchases(object : FetchAllPurchasesResult {
            override fun fetchFailed() = events.onRestoreFailed()

            override fun fetchedSuccessfully(inAppPurchaseDescriptions: InAppPurchaseDescriptions) =
                events.onRestoreCompleted(inAppPurchaseDescriptions)
        })
    }

    /**
     * Purchases need an Activity. onStartPurchase is sent before the check, so without one the
     * receiver sees onStartPurchase followed directly by onStartPurchaseFailed.
     */
    fun purchase(product: InAppBillingProduct) {
        val activity = context as? Activity
        events.onStartPurchase(product)
        if (activity == null) {
            Log.error("A purchase needs an activity")
            events.onStartPurchaseFailed()
            return
        }
        // The result is delivered on the UI scheduler. An error in the launch is treated like a
        // sheet that did not open.
        connector.startPurchase(activity, product).observeOn(UiScheduler.scheduler).subscribe(::onPurchaseStart) { onPurchaseStart(false) }
    }

    /**
     * Works like purchase, but tells the store to replace the subscription named by purchaseToken.
     * No error is logged when there is no Activity.
     */
    fun updateSubscription(product: InAppBillingProduct, purchaseToken: String) {
        val activity = context as? Activity
        events.onStartPurchase(product)
        if (activity == null) {
            events.onStartPurchaseFailed()
            return
        }
        connector.startSubscriptionUpdate(activity, product, purchaseToken).observeOn(UiScheduler.scheduler).subscribe(::onPurchaseStart) { onPurchaseStart(false) }
    }

    /**
     * true only means the store sheet opened; the outcome of the purchase arrives later through
     * purchasesUpdatedListener.
     */
    private fun onPurchaseStart(started: Boolean) {
        if (started) events.onPurchaseStarted() else events.onStartPurchaseFailed()
    }

    /**
     * Releases the store connection; the manager must not be used after this.
     */
    fun dispose() {
        connector.dispose()
    }
}

/**
 * Creates the purchase managers of the screens for the paywall's configured products.
 */
class PurchaseManagerFactory(
    private val subscriptionIds: List<String>,
    private val singleProductIds: List<String>,
) {
    /**
     * Each call builds a new manager that starts its own product queries straight away.
     */
    fun create(context: Context, events: PurchaseManager.Events): PurchaseManager =
        PurchaseManager(context, events, subscriptionIds, singleProductIds)
}
