package fi.selbenix.common.ui

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.R
import java.net.URL

object CustomTabLauncher {
    /**
     * Opens the web URL in a Custom Tab.
     * Falls back to CommonIntentLauncher.openUrl if launching the Custom Tab fails.
     */
    fun openWebView(activity: Activity, url: URL) {
        val builder = CustomTabsIntent.Builder()

        // Ensure color is fully opaque
        builder.setToolbarColor(0xFF000000.toInt() or activity.resources.getColor(R.color.richieCommonCustomTabToolbarColor))
        // Only the primary toolbar color is forced opaque. This one is passed as is.
        builder.setSecondaryToolbarColor(activity.resources.getColor(R.color.richieCommonCustomTabSecondaryToolbarColor))
        builder.setShowTitle(true)

        val intent = builder.build()

        // Any launch failure, such as no app handling the intent, falls back to the plain URL
        // opener.
        try {
            intent.launchUrl(activity, Uri.parse(url.toString()))
        } catch (e: Exception) {
            CommonIntentLauncher.openUrl(url.toString(), activity)
        }
    }
}
