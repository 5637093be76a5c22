package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

/**
 * Receives the outcome of fetching the user's store purchases.
 */
interface FetchAllPurchasesResult {
    fun fetchFailed()

    fun fetchedSuccessfully(inAppPurchaseDescriptions: InAppPurchaseDescriptions)
}
