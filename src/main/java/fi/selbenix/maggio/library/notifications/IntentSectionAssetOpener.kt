package fi.selbenix.maggio.library.notifications

import android.content.Intent

/**
 * Shows the asset pack page named by the intent's "section-asset" extra.
 */
internal class IntentSectionAssetOpener(private val callback: (String?) -> Unit) {
    fun intentContainsSectionAsset(intent: Intent): Boolean = intent.extras?.containsKey(KEY_SECTION_ASSET) == true

    fun openSectionAsset(intent: Intent) {
        callback(intent.extras?.getString(KEY_SECTION_ASSET))
    }

    companion object {
        const val KEY_SECTION_ASSET = "section-asset"
    }
}
