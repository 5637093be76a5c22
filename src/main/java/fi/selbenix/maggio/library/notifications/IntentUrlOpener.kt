/*
 * Opens a URL taken from intent extras in the external browser through CommonIntentLauncher.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import fi.selbenix.common.CommonIntentLauncher

internal class IntentUrlOpener(private val context: Context) {

    fun openExternalUrlFromIntent(intent: Intent) {
        // external-browser-url comes first; unhandled-universal-link is read only when the first
        // key is missing or not a string, and when neither is present nothing opens.
        val url = (intent.extras?.getString("external-browser-url")
            ?: intent.extras?.getString("unhandled-universal-link"))
            ?: return
        CommonIntentLauncher.openUrlInExternalBrowser(url, context)
    }

    fun intentContainsExternalUrl(intent: Intent): Boolean {
        val urlBundle = intent.extras
        return ((urlBundle?.containsKey("external-browser-url") == true) ||
                (urlBundle?.containsKey("unhandled-universal-link") == true))
    }
}
