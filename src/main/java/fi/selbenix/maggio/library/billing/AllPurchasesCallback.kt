/*
 * Adapts the fetch callback to an RxJava Single: a successful fetch becomes the Single's value and
 * a failed one becomes its error, so purchases can be awaited in a reactive chain.
 */
package fi.selbenix.maggio.library.billing

import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import io.reactivex.SingleEmitter

/**
 * Hands the fetched purchases on to a Single.
 */
class AllPurchasesCallback(private val emitter: SingleEmitter<InAppPurchaseDescriptions>) : FetchAllPurchasesResult {
    /**
     * tryOnError is used because the subscriber may already have disposed the Single. In that case
     * the error is dropped instead of going to the global RxJava error handler.
     */
    override fun fetchFailed() {
        emitter.tryOnError(Exception("Fetching purchases failed"))
    }

    /**
     * A Single takes one value; a second success or a success after disposal is ignored.
     */
    override fun fetchedSuccessfully(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        emitter.onSuccess(inAppPurchaseDescriptions)
    }
}
