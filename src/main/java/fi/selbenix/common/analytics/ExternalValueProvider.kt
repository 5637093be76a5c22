/*
 * Declares one call that returns a bundle of values from outside analytics: identifiers, a consent
 * provider and sign-in state.
 */
package fi.selbenix.common.analytics

import fi.selbenix.common.analytics.http.HttpEventLogger

/**
 * Gets values from external sources.
 */
interface ExternalValueProvider {

    class Values(
        val appSetIdentifier: String?,
        val privacyPolicyConsentProvider: HttpEventLogger.PrivacyPolicyConsentProvider,
        val firebaseInstanceId: String?,
        val appInstallIdentifier: AppInstallIdentifier?
    ) {
        /**
         * Both start unset and are mutable, so holders of a bundle can update them later.
         */
        var isSignedIn: Boolean = false
        var externalAttributes: Map<String, Any?>? = null
    }

    fun getValues(): Values
}
