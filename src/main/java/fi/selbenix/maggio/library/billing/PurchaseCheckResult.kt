package fi.selbenix.maggio.library.billing

/**
 * Currently PurchaseCheckResult is used only when setting up a purchase flow, when
 * we need to check if any other subscription has been purchased and we need to know
 * if we need to upgrade or downgrade one subscription to another.
 */
internal sealed class PurchaseCheckResult {
    /**
     * Carries the product to be purchased initially
     */
    class Purchase(val product: InAppBillingProduct) : PurchaseCheckResult()

    /**
     * Carries the product that is about to be purchased, and a
     * token to identify which subscription has to be upgraded / downgraded
     * when purchasing [product]
     */
    class SubscriptionUpdate(val product: InAppBillingProduct, val purchaseToken: String) : PurchaseCheckResult()
}
