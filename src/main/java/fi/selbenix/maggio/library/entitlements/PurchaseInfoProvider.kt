package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.io.model.IapProducts

/**
 * The in-app products of the paywall with their purchase state.
 */
interface PurchaseInfoProvider {
    val allProducts: List<SimpleIapProduct>
}

/**
 * Marks the configured subscription products that stand among the user's store purchases as
 * purchased.
 */
class PurchaseInfoProviderImpl(
    private val purchasedProductsGateway: PurchasedProductsGateway,
    private val iapProducts: IapProducts,
) : PurchaseInfoProvider {
    override val allProducts: List<SimpleIapProduct>
        get() {
            val purchases = purchasedProductsGateway.purchasedProducts
            val purchasedIds = purchases?.let { (it.inApps + it.subscriptions).map { purchase -> purchase.productId } }.orEmpty()
            val productIds = iapProducts.subscriptionProducts.orEmpty().mapNotNull { it.identifier } +
                listOfNotNull(iapProducts.singleProductIdentifier)
            return productIds.distinct().map { id ->
                SimpleIapProduct(id, if (id in purchasedIds) SimpleIapProduct.State.PURCHASED else SimpleIapProduct.State.NOT_PURCHASED)
            }
        }
}
