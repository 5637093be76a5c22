package fi.selbenix.common

import android.content.Context

/** An ad network plug-in that makes banner views from the ad data of a placement. */
interface AdViewProvider {
    val id: String
    var context: Context?
    var iabConsentString: String?
    var usPrivacyConsentString: String?

    /** Null when the ad data can't be shown at this size. */
    fun createAdView(adData: String, width: Int, height: Int): AdViewContainer?
}
