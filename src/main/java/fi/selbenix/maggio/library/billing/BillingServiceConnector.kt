package fi.selbenix.maggio.library.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.operations.fetchAllPurchases
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate
import fi.selbenix.maggio.library.billing.operations.StartPurchase
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

/**
 * The class is responsible for handling all the [BillingClient] stuff in a somewhat rx/modular way.
 * [dispose] should be called after use.
 */
class BillingServiceConnector(context: Context, purchasesUpdatedListener: PurchasesUpdatedListener) {

    /**
     * Null after dispose; every operation checks for this and returns early.
     */
    private var billingClient: BillingClient?
    private var serviceConnectionInitialized: SingleSubject<Unit>?

    init {
        // A SingleSubject keeps its success, so operations subscribed after setup run at once, and
        // earlier ones run when setup finishes.
        val connectionInitialized = SingleSubject.create<Unit>()
        val client = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        // Operations wait for the connection setup to finish before running
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Succeeds on any setup result, including error codes, so operations still run
                // after a failed setup.
                connectionInitialized.onSuccess(Unit)
            }

            // A disconnect leaves the subject completed, so later operations don't wait for a
            // reconnect.
            override fun onBillingServiceDisconnected() {
            }
        })
        billingClient = client
        serviceConnectionInitialized = connectionInitialized
    }

    /**
     * Disposes this instance. [billingClient] will be set as null.
     */
    fun dispose() {
        billingClient?.endConnection()
        // Operations already subscribed to the setup subject captured the client and may still
        // run.
        billingClient = null
    }

    /**
     * Fetch all purchases up to the point of calling this method.
     */
    fun fetchAllPurchases(fetchAllPurchasesResult: FetchAllPurchasesResult) {
        val client = billingClient
        if(client == null) {
            Log.warn("Billing service not active.")
            return
        }

        // Runs only after setup finishes; if setup never finishes, the fetch never happens.
        serviceConnectionInitialized?.subscribeBy { fetchAllPurchases(client, fetchAllPurchasesResult) }
    }

    /**
     * Starts a purchase process for the given [product]
     */
    fun startPurchase(activity: Activity, product: InAppBillingProduct): Single<Boolean> {
        val client = billingClient
        if(client == null) {
            Log.warn("Billing service not active.")
            return Single.just(false)
        }

        // The purchase starts only when the returned Single is subscribed and setup has finished.
        return serviceConnectionInitialized?.map {
            StartPurchase.startPurchase(client, activity, product)
        } ?: Single.just(false)
    }

    /**
     * Starts a subscription update for the given [newProduct] and [oldPurchaseToken]
     */
    fun startSubscriptionUpdate(activity: Activity, newProduct: InAppBillingProduct, oldPurchaseToken: String): Single<Boolean> {
        val client = billingClient
        if(client == null) {
            Log.warn("Billing service not active.")
            return Single.just(false)
        }

        return serviceConnectionInitialized?.map {
            StartPurchase.startSubscriptionUpdate(client, activity, newProduct, oldPurchaseToken)
        } ?: Single.just(false)
    }

    /**
     * Updates the product details of the given [type] for the given [productIdentifiers].
     */
    fun updateProductDetails(
        type: String,
        productIdentifiers: ArrayList<String>,
        updateProductsResult: ProductDetailsUpdate.UpdateProductsResult
    ) {
        val client = billingClient
        if(client == null) {
            Log.warn("Billing service not active.")
            return
        }

        serviceConnectionInitialized?.subscribeBy { ProductDetailsUpdate.updateProductDetails(client, type, productIdentifiers, updateProductsResult) }
    }

    companion object {
        /**
         * The type strings passed to updateProductDetails.
         */
        const val TYPE_INAPP = "inapp"
        const val TYPE_SUBS = "subs"
    }
}
