/*
 * Turns the billing client's callback-based purchase acknowledgement into RxJava Singles. Each
 * purchase gets a Single that sends its request when subscribed and resolves from the response
 * listener. A batch function zips these Singles, so the batch succeeds only when every
 * acknowledgement reports OK.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import io.reactivex.Single
import io.reactivex.SingleEmitter

/**
 * The zip fails as soon as any single acknowledgement fails, and the individual BillingResults are
 * discarded on success.
 */
internal fun acknowledgePurchases(billingClient: BillingClient, purchases: List<Purchase>): Single<Unit> {
    val acknowledgements = purchases.map { acknowledgePurchase(billingClient, it) }
    // Completes once every purchase has been acknowledged
    return Single.zip(acknowledgements) { _ -> Unit }
}

/**
 * Nothing is sent until subscription, and each new subscription sends a new acknowledge request
 * for the same token.
 */
internal fun acknowledgePurchase(billingClient: BillingClient, purchase: Purchase): Single<BillingResult> =
    Single.create { emitter -> acknowledgePurchaseNow(purchase, billingClient, emitter) }

private fun acknowledgePurchaseNow(
    purchase: Purchase,
    client: BillingClient,
    emitter: SingleEmitter<BillingResult>
) {
    val purchaseToken = purchase.purchaseToken
    val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { billingResult ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            emitter.onSuccessIfNotDisposed(billingResult)
        } else {
            // Every code other than OK becomes an error whose message carries the numeric response
            // code.
            emitter.onErrorIfNotDisposed(Exception("response code: ${billingResult.responseCode}"))
        }
    }
    val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
    client.acknowledgePurchase(params, acknowledgePurchaseResponseListener)
}
