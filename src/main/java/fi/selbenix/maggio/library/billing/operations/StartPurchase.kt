/*
 * Builds BillingFlowParams for a single product and launches the store flow on the Activity. The
 * Boolean only reports whether the launch returned OK. The purchase outcome reaches the client's
 * PurchasesUpdatedListener.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.InAppBillingProduct

/**
 * Opens the store's purchase sheet; returns whether it opened.
 */
object StartPurchase {
    /**
     * The offer token is set only when present, which is the case for subscriptions; one-time
     * products carry none.
     */
    private fun productParams(product: InAppBillingProduct): BillingFlowParams.ProductDetailsParams {
        val builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product.productDetails)
        product.offerToken?.let { builder.setOfferToken(it) }
        return builder.build()
    }

    fun startPurchase(client: BillingClient, activity: Activity, product: InAppBillingProduct): Boolean {
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams(product)))
            .build()
        val result = client.launchBillingFlow(activity, params)
        // The lambda form builds the message only when debug logging is on.
        Log.debug { "Purchase flow of ${product.identifier}: ${result.responseCode}" }
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * The old purchase token tells the store which existing subscription the new product replaces.
     */
    fun startSubscriptionUpdate(client: BillingClient, activity: Activity, product: InAppBillingProduct, oldPurchaseToken: String): Boolean {
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams(product)))
            .setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchaseToken)
                    .build(),
            )
            .build()
        // As in startPurchase, a non-OK launch code makes the result false.
        val result = client.launchBillingFlow(activity, params)
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }
}
