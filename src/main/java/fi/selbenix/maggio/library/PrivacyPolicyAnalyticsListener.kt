/*
 * On each consent change, records whether the user opted out as a CCPAOptOut analytics attribute.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.maggio.library.event.LibraryAnalytics

import kotlin.collections.mapOf

class PrivacyPolicyAnalyticsListener : PrivacyPolicyConsentListener {
    override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
        // The flag is true exactly when no keys were accepted; the IAB and US strings are not
        // read.
        LibraryAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to acceptedKeys.isEmpty()))
    }
}
