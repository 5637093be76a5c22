/*
 * Starts an in-app purchase after checking whether it should replace a subscription the user
 * already owns. Owned purchases are fetched through a Single that wraps the callback-based fetch,
 * then mapped to a PurchaseCheckResult. On success the same manager either calls purchase or
 * updateSubscription; errors are logged and reported instead.
 */
package fi.selbenix.maggio.library.billing

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import io.reactivex.Single

/**
 * Needs to be used whenever the user wants to initiate in-app purchase.
 * Will make sure that correct call is made to the purchase manager. Currently it maps
 * only between subscription upgrade/downgrade (depending which direction the purchase).
 */
fun PurchaseManager.purchaseWithSubscriptionUpgradeCheck(
    product: InAppBillingProduct
) {
    // Read once when the call is made, so the mapping uses this profile even if it changes while
    // the fetch is running.
    val userProfile = Provider.static.userProfile
    fetchAllPurchasesSingle(this)
        .map { descriptions ->
            if (product.isSubscription && descriptions.subscriptions.isNotEmpty()) {
                val subscriptionGroups = userProfile.appConfig
                    ?.paywallConfiguration
                    ?.iapProducts
                    ?.subscriptionGroups
                // If the product is in no group, first throws inside map, so the Single errors and
                // no purchase flow starts.
                if (subscriptionGroups != null) {
                    // The group the requested product belongs to
                    val group = subscriptionGroups.first { it.productIds.contains(product.identifier) }
                    // An already owned subscription from the same group, if any
                    val existingPurchase = descriptions.subscriptions.firstOrNull { purchase ->
                        group.productIds.firstOrNull { it == purchase.productId } != null
                    }
                    // Example: the user owns monthly in group {monthly, yearly}. Choosing yearly
                    // gives SubscriptionUpdate with monthly's token, and choosing monthly again
                    // gives a plain Purchase.
                    return@map when {
                        existingPurchase?.productId == product.identifier -> PurchaseCheckResult.Purchase(product)
                        existingPurchase != null -> PurchaseCheckResult.SubscriptionUpdate(
                            product,
                            existingPurchase.purchaseToken
                        )
                        else -> PurchaseCheckResult.Purchase(product)
                    }
                }
            }
            // Reached for non-subscription products, when no subscriptions are owned, or when any
            // part of the config chain is null.
            PurchaseCheckResult.Purchase(product)
        }
        .subscribeBy(
            onError = { throwable ->
                Log.error(throwable)
                RichieErrorReporting.sendErrorReport(
                    "Starting purchase failed",
                    "Extra info",
                    mapOf(
                        "Exception message" to throwable.message,
                        "Exception class name" to throwable::class.java.name,
                        "Product id" to product.identifier
                    )
                )
            },
            onSuccess = {
                when (it) {
                    is PurchaseCheckResult.Purchase -> {
                        purchase(it.product)
                    }
                    is PurchaseCheckResult.SubscriptionUpdate -> {
                        // The token tells the manager which owned subscription the new product
                        // replaces.
                        updateSubscription(it.product, it.purchaseToken)
                    }
                }
            }
        )
}

/**
 * The emitter is handed to AllPurchasesCallback, so the Single succeeds or fails only through that
 * callback.
 */
private fun fetchAllPurchasesSingle(
    purchaseManager: PurchaseManager
) = Single.create<InAppPurchaseDescriptions> {
    purchaseManager.fetchAllPurchases(
        AllPurchasesCallback(it)
    )
}
