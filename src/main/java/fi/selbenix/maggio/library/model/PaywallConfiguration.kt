package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.io.model.IapProducts
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig

/**
 * The news paywall (app config "paywall"): the free-article meter and the in-app products.
 */
data class PaywallConfiguration(
    @SerializedName("news_paywall_meter")
    val newsPaywallMeterConfig: NewsPaywallMeterConfig,
    @SerializedName("iap_products")
    val iapProducts: IapProducts? = null,
)
