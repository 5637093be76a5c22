package fi.selbenix.maggio.library.notifications

import android.content.Intent

/**
 * Shows the tab named by the intent's "tab-id" extra.
 */
internal class IntentTabOpener(private val callback: (String?) -> Unit) {
    fun checkTabIdFromIntent(intent: Intent): Boolean = intent.extras?.getString(KEY_TAB_ID) != null

    fun openTabFromIntent(intent: Intent) {
        callback(intent.extras?.getString(KEY_TAB_ID))
    }

    companion object {
        const val KEY_TAB_ID = "tab-id"
    }
}
