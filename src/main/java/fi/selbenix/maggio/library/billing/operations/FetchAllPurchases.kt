/*
 * Loads the user's one-time and subscription purchases from the billing client and reports them to
 * a result callback on the UI executor. Both type queries are combined with Single.zip, so a
 * failure in either one fails the whole fetch and the callback gets fetchFailed. Each query parses
 * every purchase's raw JSON with Gson. If any purchase is unacknowledged, the query acknowledges
 * all of them and queries that type once more. It fails if that second pass still finds
 * unacknowledged purchases.
 */
@file:JvmName("FetchAllPurchases")

package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.Gson
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal fun fetchAllPurchases(
    billingClient: BillingClient,
    fetchAllPurchasesResult: FetchAllPurchasesResult,
) {
    // One Gson instance is shared by both type queries and by any refetch they trigger.
    val gson = Gson()
    val inAppPurchases = fetchPurchases(billingClient, BillingClient.SkuType.INAPP, gson)
    val subscriptions = fetchPurchases(billingClient, BillingClient.SkuType.SUBS, gson)
    // The zipped result is observed on the UI executor, so fetchAllPurchasesResult is called there
    // whatever thread the billing listener used.
    Single.zip(inAppPurchases, subscriptions) { inApps, subs ->
        InAppPurchaseDescriptions(inApps, subs)
    }.observeOn(Schedulers.from(ExecutorPool.uiExecutor))
        .subscribeBy(
                onError = {
                    fetchAllPurchasesResult.fetchFailed()
                },
                onSuccess = { inAppPurchaseDescriptions -> fetchAllPurchasesResult.fetchedSuccessfully(inAppPurchaseDescriptions) },
        )
}

private fun fetchPurchases(
    client: BillingClient,
    type: String,
    gson: Gson,
    shouldTryToReFetch: Boolean = true
): Single<List<InAppBillingPurchase>> =
    Single.create { emitter ->
        val params = QueryPurchasesParams.newBuilder().setProductType(type).build()
        client.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                emitter.onErrorIfNotDisposed(Exception("Could not get purchases for type: $type"))
                return@queryPurchasesAsync
            }
            val acknowledgedPurchases = mutableListOf<InAppBillingPurchase>()
            val unacknowledgedPurchases = mutableListOf<Purchase>()
            for (purchase in purchases) {
                // Every purchase is parsed, including unacknowledged ones whose parsed value is
                // then dropped.
                val inAppBillingPurchase = gson.fromJson(purchase.originalJson, InAppBillingPurchase::class.java)
                if (!purchase.isAcknowledged) {
                    unacknowledgedPurchases.add(purchase)
                    continue
                }
                // Acknowledged purchases whose parsed purchaseState is 2 are left out of the
                // result.
                if (inAppBillingPurchase.purchaseState != 2) {
                    acknowledgedPurchases.add(inAppBillingPurchase)
                }
            }
            // With nothing left to acknowledge, the acknowledged list is the answer, and an empty
            // query result yields an empty list.
            if (unacknowledgedPurchases.isEmpty()) {
                emitter.onSuccessIfNotDisposed(acknowledgedPurchases)
                return@queryPurchasesAsync
            }
            // Only one acknowledge-and-refetch round is attempted
            if (!shouldTryToReFetch) {
                emitter.onErrorIfNotDisposed(Exception("acknowledging purchases failed"))
                return@queryPurchasesAsync
            }
            // The outer emitter is completed by this inner chain, which runs the acknowledgements
            // and then a second query with refetching turned off.
            acknowledgePurchasesAndReFetch(client, type, gson, unacknowledgedPurchases)
                .subscribeBy(
                        onError = { emitter.onErrorIfNotDisposed(it) },
                        onSuccess = { emitter.onSuccessIfNotDisposed(it) },
                )
        }
    }

/**
 * Acknowledges the given purchases and queries the same type again only after all of them succeed,
 * without allowing another acknowledge round.
 */
private fun acknowledgePurchasesAndReFetch(client: BillingClient, type: String, gson: Gson, unacknowledgedPurchases: List<Purchase>): Single<List<InAppBillingPurchase>> {
    return acknowledgePurchases(client, unacknowledgedPurchases)
            .flatMap { fetchPurchases(client, type, gson, shouldTryToReFetch = false) }
}
