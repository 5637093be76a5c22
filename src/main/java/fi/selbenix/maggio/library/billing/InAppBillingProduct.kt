package fi.selbenix.maggio.library.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails

/**
 * A store product with the details the store gave for it.
 */
class InAppBillingProduct(
    @JvmField val identifier: String,
    @JvmField val isSubscription: Boolean,
    @JvmField val priceCurrencyCode: String?,
    private val priceAmountMicros: Long,
    @JvmField val productDetails: ProductDetails,
    /**
     * The offer to buy for a subscription.
     */
    @JvmField val offerToken: String?,
) {
    fun getPriceForAnalytics(): Double = priceAmountMicros / 1_000_000.0

    fun getTypeForAnalytics(): String = if (isSubscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
}
