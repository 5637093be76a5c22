package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.Provider
import io.reactivex.Single
import org.json.JSONArray
import org.json.JSONObject

/**
 * The reader's access for the paywall pages: the entitlements of the current token, as JSON.
 */
fun legacyAccessInformation(): Single<String> = Single.fromCallable {
    val entitlements = Provider.async?.entitlementsProvider?.currentEntitlements.orEmpty()
    JSONObject().put("entitlements", JSONArray(entitlements)).toString()
}
