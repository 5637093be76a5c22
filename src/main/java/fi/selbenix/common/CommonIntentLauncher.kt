/*
 * Opens web links in a Custom Tab when the default browser offers the Custom Tabs service, and
 * otherwise hands them to an external browser. openUrl reuses a cached session; without one,
 * bindCustomTabServiceAndOpenUrl stores the uri and context in shared fields and binds, and the
 * connection callback opens that stored uri with the new session and clears the fields. The
 * session stays cached until the service disconnects. The showFallbackToast flag decides whether a
 * failure may go on to openUrlInExternalBrowser, which calls openUrl with false on its own
 * fallbacks.
 */
package fi.selbenix.common

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder

object CommonIntentLauncher {
    private val connection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            client.warmup(0)
            val customTabsSession: CustomTabsSession? = client.newSession(CustomTabsCallback())
            if (customTabsSession != null) {
                session = customTabsSession

                // The stored URL is opened only if both stored fields are still set when the
                // connection arrives.
                val uri = pendingUrl
                val context = context
                if (uri != null && context != null) {
                    openUrlWithSession(customTabsSession, context, uri, true)
                }
            }
            // Both stored fields are cleared even when newSession returned null, so in that case
            // the pending URL is not opened.
            pendingUrl = null
            CommonIntentLauncher.context = null
        }

        // Clearing the session makes the next openUrl bind again instead of using a dead session.
        override fun onServiceDisconnected(name: ComponentName) {
            session = null
        }
    }

    /**
     * Zero means no tint; any other value is applied as the toolbar color in openUrlWithSession.
     */
    private var customTabsTintColor: Int = 0 // no color overridden by default.

    private var session: CustomTabsSession? = null
    /**
     * context and pendingUrl only live between a bind and its connection callback; session is kept
     * across calls.
     */
    private var context: Context? = null
    private var pendingUrl: Uri? = null

    @JvmStatic
    @JvmOverloads // Added for Java compatibility
    fun openUrl(
        url: String, context: Context, showFallbackToast: Boolean = true
    ) {
        val decorator = UrlAnalyticsDecoratorHolder.decorator()
        // When a decorator is set, its result replaces the URL; otherwise the URL is used as
        // given.
        val decoratedUrl = decorator?.decorateUrl(url) ?: url

        val uri = Uri.parse(decoratedUrl)
        // Copied to a local so the null check and the call see the same value, since the
        // connection callbacks reassign the field.
        val localSession = session
        if (localSession != null) {
            openUrlWithSession(localSession, context, uri, showFallbackToast)
        } else {
            bindCustomTabServiceAndOpenUrl(context, uri, showFallbackToast)
        }
    }

    private fun bindCustomTabServiceAndOpenUrl(context: Context, pendingUrl: Uri, showFallbackToast: Boolean) {
        val packageManager = context.packageManager
        var packages: ArrayList<String> = ArrayList()

        // Get default VIEW intent handler.
        val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
        // Only the package that resolves a plain http VIEW intent is a candidate, so the list
        // holds at most that one package.
        val defaultViewHandlerInfo = packageManager.resolveActivity(activityIntent, 0)
        if (defaultViewHandlerInfo != null) {
            val packageName = defaultViewHandlerInfo.activityInfo.packageName
            packages = ArrayList<String>(packages.size + 1)
            packages.add(packageName)
        }

        // Find a package that provides a Custom Tabs service.
        val serviceIntent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        var packageToBind: String? = null
        // The first candidate that resolves the Custom Tabs service intent is bound.
        for (packageName in packages) {
            serviceIntent.setPackage(packageName)
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                packageToBind = packageName
                break
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && packageToBind == null) {
            android.util.Log.w(
                "CustomTabsClient",
                "Unable to find any Custom Tabs packages, you may need to add a <queries> " +
                "element to your manifest. See the docs for CustomTabsClient#getPackageName."
            )
        }

        // Without a service package the URL goes straight to the external-browser fallback,
        // subject to showFallbackToast.
        if (packageToBind == null) {
            Log.warn { "Custom tabs are not available" }
            openUrlInExternalBrowserIfAllowed(pendingUrl, context, showFallbackToast)
            return
        }

        // Stored before binding because the connection callback reads them.
        CommonIntentLauncher.pendingUrl = pendingUrl
        CommonIntentLauncher.context = context

        // The public call hands the application context to the connection and binds with
        // BIND_WAIVE_PRIORITY, which stops the bound browser process from being raised to this
        // app's priority.
        CustomTabsClient.bindCustomTabsService(context.applicationContext, packageToBind, connection)
    }

    @JvmStatic
    fun launchIntent(
        intent: Intent,
        context: Context) {
        // Any Throwable from startActivity is logged and swallowed, so the caller gets no sign of
        // failure.
        try {
            context.startActivity(intent)
        } catch (throwable: Throwable) {
            Log.warn(throwable)
        }
    }

    @JvmStatic
    fun openUrlInExternalBrowser(url: String, context: Context) {
        val decorator = UrlAnalyticsDecoratorHolder.decorator()
        val decoratedUrl = decorator?.decorateUrl(url) ?: url
        val uri = Uri.parse(decoratedUrl)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        /// Prefer the default browser app.
        val packageManager = context.packageManager
        val componentView = Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
        // With MATCH_DEFAULT_ONLY, this resolves the default handler for https links, and the
        // intent is pinned to that package when one exists.
        val componentViewHandler = packageManager.resolveActivity(componentView, PackageManager.MATCH_DEFAULT_ONLY)
        val componentViewPackage = componentViewHandler?.activityInfo?.packageName
        
        if (componentViewPackage != null) {
            intent.setPackage(componentViewPackage)
        }
        try {
            Log.debug { "Trying with default browser" }
            context.startActivity(intent)
        } catch (exception: ActivityNotFoundException) {
            /// If the preferred package could not handle the intent, try without it.
            /// In this case, this app itself could be the handler.
            /// If so, open as a custom tab instead.
            intent.setPackage(null)

            Log.debug { "Fallback to default handler" }

            val testIntent = Intent(Intent.ACTION_VIEW, uri)
            val defaultOpenActivity = packageManager.resolveActivity(testIntent, PackageManager.MATCH_DEFAULT_ONLY)
            val defaultOpenPackage = defaultOpenActivity?.activityInfo?.packageName

            // If this app would handle the link itself, it opens in a Custom Tab instead. Passing
            // false means a failure there stops with a warning rather than coming back here.
            if (defaultOpenPackage == context.packageName) {
                Log.debug {"The URL would be opened by this app, trying custom tab instead"}
                // Passes the raw url because openUrl applies the decorator itself.
                openUrl(url, context, false)
            } else {
                Log.debug { "No handler found for intent, trying default handler, uri: $uri" }
                try {
                    context.startActivity(intent)
                } catch (throwable: Throwable) {
                    Log.warn(throwable)
                }
            }
        } catch (exception: Exception) {
            // Any other failure of the first launch also goes to a Custom Tab, with the external
            // fallback disabled.
            Log.debug {"Fallback to custom tab"}
            openUrl(url, context, false)
        }
    }

    private fun openUrlInExternalBrowserIfAllowed(
        uri: Uri,
        context: Context,
        showFallbackToast: Boolean
    ) {
        // Calls coming from openUrlInExternalBrowser pass false, so a URL that fails both ways
        // ends here with a warning.
        if (showFallbackToast) {
            val url = uri.toString()
            openUrlInExternalBrowser(url, context)
        } else {
            Log.warn { "Not allowing fallback to external browser as that would cause an infinite loop" }
        }
    }

    private fun openUrlWithSession(
        session: CustomTabsSession,
        context: Context,
        uri: Uri,
        showFallbackToast: Boolean,
    ) {
        val builder = CustomTabsIntent.Builder(session)

        // Configure the custom tabs color
        if (customTabsTintColor != 0) {
            // Forces full opacity: 0x336699 becomes 0xFF336699, and 0x80336699 also becomes
            // 0xFF336699.
            val alphaPrefixedColor = customTabsTintColor or (0xff shl 24)
            val params = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(alphaPrefixedColor)
                .build()
            builder.setDefaultColorSchemeParams(params)
        }

        val customTabsIntent = builder.build()
        try {
            // If the tab cannot be launched, the URL goes to the external browser when
            // showFallbackToast allows it.
            customTabsIntent.launchUrl(context, uri)
        } catch (e: Exception) {
            openUrlInExternalBrowserIfAllowed(uri, context, showFallbackToast)
        }
    }

    /**
     * Only tabs opened after this call use the new color; passing 0 turns the tint off.
     */
    fun configureCommonIntentLauncher(customTabsTintColor: Int) {
        this.customTabsTintColor = customTabsTintColor
    }
}
