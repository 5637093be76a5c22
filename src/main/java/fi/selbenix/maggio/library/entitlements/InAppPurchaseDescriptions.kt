package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.InAppBillingPurchase

/**
 * The user's store purchases: one-time products and subscriptions. Its JSON form is what the
 * entitlements service receives.
 */
data class InAppPurchaseDescriptions(
    val inApps: List<InAppBillingPurchase>,
    val subscriptions: List<InAppBillingPurchase>,
) {
    fun isEmpty(): Boolean = inApps.isEmpty() && subscriptions.isEmpty()

    fun jsonRepresentation(): String? = try {
        Gson().toJson(this)
    } catch (e: Exception) {
        Log.warn(e)
        null
    }

    companion object {
        fun fromJson(json: String): InAppPurchaseDescriptions? = try {
            Gson().fromJson(json, InAppPurchaseDescriptions::class.java)
        } catch (e: Exception) {
            Log.warn(e)
            null
        }
    }
}
