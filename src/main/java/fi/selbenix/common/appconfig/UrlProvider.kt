package fi.selbenix.common.appconfig

import android.content.Context
import java.net.URL
import java.net.URLEncoder

/** Where the SDK's server side lives: the app's distribution service endpoint setting. */
object UrlProvider {
    private const val ENDPOINT_RESOURCE_NAME = "m_distribution_service_endpoint"

    /** The SDK app config of the app with this id: `<endpoint>/richie-sdk/<appId>/appconfig.json`. */
    @JvmStatic
    fun appConfigUrl(context: Context, appId: String): URL = sdkUrl(context, appId, "appconfig.json")

    /** The slot ad selector script of the app: `<endpoint>/richie-sdk/<appId>/ad-selector.js`. */
    @JvmStatic
    fun adSelectorUrl(context: Context, appId: String): URL = sdkUrl(context, appId, "ad-selector.js")

    /** Where the SDK posts its analytics events: `<endpoint>/richie-sdk/<appId>/analytics`. */
    @JvmStatic
    fun analyticsUrl(context: Context, appId: String): URL = sdkUrl(context, appId, "analytics")

    private fun sdkUrl(context: Context, appId: String, path: String): URL =
        URL("${endpoint(context)}/richie-sdk/${URLEncoder.encode(appId, "UTF-8")}/$path")

    private fun endpoint(context: Context): String {
        val id = context.resources.getIdentifier(ENDPOINT_RESOURCE_NAME, "string", context.packageName)
        check(id != 0) { "No $ENDPOINT_RESOURCE_NAME setting" }
        return context.getString(id).trimEnd('/')
    }
}
