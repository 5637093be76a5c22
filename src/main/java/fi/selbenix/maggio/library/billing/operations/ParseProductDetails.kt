/*
 * Converts a store product query into InAppBillingProduct values. A subscription without an offer
 * is dropped. The price comes from the first pricing phase of the first offer, or from the
 * one-time offer for other products.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import fi.selbenix.maggio.library.billing.InAppBillingProduct

/**
 * Turns the store's product details into products; null when the query failed.
 */
object ParseProductDetails {
    @JvmStatic
    fun parseProductResult(responseCode: Int, productDetails: List<ProductDetails>?): List<InAppBillingProduct>? {
        // null means the query failed, as opposed to an empty list, which is a successful query
        // with no products.
        if (responseCode != BillingClient.BillingResponseCode.OK || productDetails == null) {
            return null
        }
        return productDetails.mapNotNull { details ->
            if (details.productType == BillingClient.ProductType.SUBS) {
                val offer = details.subscriptionOfferDetails?.firstOrNull() ?: return@mapNotNull null
                // Without a price, the currency is null and the amount is 0 micros. For example,
                // 4990000 micros later gives 4.99 in getPriceForAnalytics.
                val price = offer.pricingPhases.pricingPhaseList.firstOrNull()
                InAppBillingProduct(details.productId, true, price?.priceCurrencyCode, price?.priceAmountMicros ?: 0, details, offer.offerToken)
            } else {
                val price = details.oneTimePurchaseOfferDetails
                InAppBillingProduct(details.productId, false, price?.priceCurrencyCode, price?.priceAmountMicros ?: 0, details, null)
            }
        }
    }
}
