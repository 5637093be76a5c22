/*
 * Passes a parcelled SectionFrontUrl from the "section-url-data" extra to the callback supplied by
 * the owner.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent
import android.os.Build
import android.os.Parcelable
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

internal class IntentSectionUrlOpener(private val callback: (UniversalLinkParserResult.SectionFrontUrl) -> Unit) {

    fun openSectionUrlFromIntent(intent: Intent) {
        val bundle = intent.extras
        if (bundle != null) {
            // From API 33 the typed getParcelable is used; older versions read the value untyped,
            // and the cast below brings both paths to the same type.
            val isSectionUrl = if (Build.VERSION.SDK_INT >= 33) {
                bundle.getParcelable("section-url-data", UniversalLinkParserResult.SectionFrontUrl::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable<Parcelable>("section-url-data")
            }
            (isSectionUrl as? UniversalLinkParserResult.SectionFrontUrl)?.let {
                callback(it)
            }
        }
    }

    fun checkSectionUrlFromIntent(intent: Intent): Boolean {
        val bundle = intent.extras ?: return false
        // Only the presence of the key is tested, so this can return true while
        // openSectionUrlFromIntent finds no SectionFrontUrl and never calls the callback.
        return bundle.containsKey("section-url-data")
    }
}
