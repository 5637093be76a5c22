/*
 * updateContext builds one JSON object from the free-article count, the products, the access
 * information, the login state and the purchase flags. It then runs script in the page that passes
 * this object to the update function. In a page without that function, the script does nothing.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.login.LoginStateProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pushes the reader's situation into a paywall page: the page gets it as the argument of its
 * `richieUpdatePaywallContext(context)` function, when it defines one.
 */
object PaywallHtmlContext {
    fun updateContext(
        webView: MraidWebViewWrapper,
        numberOfRemainingFreeArticles: Int,
        subscriptionProducts: Collection<SimpleIapProduct>,
        accessInformation: String,
        loginStateProvider: LoginStateProvider?,
        isRestoring: Boolean,
        iapContext: PaywallIapContext?,
    ) {
        val products = JSONArray()
        for (product in subscriptionProducts) {
            // Each product becomes {id, state}, with the state enum's name lower-cased.
            products.put(JSONObject().put("id", product.id).put("state", product.state.name.lowercase()))
        }
        // accessInformation is put as a string, so the page receives JSON text to parse. With no
        // login provider, the reader counts as logged out and the user name is JSON null.
        val context = JSONObject()
            .put("numberOfRemainingFreeArticles", numberOfRemainingFreeArticles)
            .put("products", products)
            .put("accessInformation", accessInformation)
            .put("isLoggedIn", loginStateProvider?.isUserLoggedIn() ?: false)
            .put("userName", loginStateProvider?.userName ?: JSONObject.NULL)
            .put("isRestoring", isRestoring)
            .put("purchasesAvailable", iapContext != null)
        // The object's toString output is written into the script as an object literal.
        webView.evaluateJavascript(
            "if (typeof richieUpdatePaywallContext === 'function') { richieUpdatePaywallContext($context); }",
        )
    }
}
