/*
 * Logs app events to Firebase Analytics according to specs read from an external configuration
 * map, and keeps user properties and the collection switch in step with attributes and privacy
 * consent. The factory parses the configuration and builds the logger, whose init sends the
 * starting enabled state to Firebase and registers a consent listener. onEvent picks the specs
 * whose triggers list the event name, and evaluateEventSpec renders each spec's parameter
 * templates into a Bundle. External attributes are shared state: they feed both event parameters
 * and user properties, and each change to them re-renders the user properties.
 */
package fi.selbenix.firebaseanalytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventMustacheBodyRenderer
import fi.selbenix.common.extensions.prefix
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.safeUncheckedCast
import fi.selbenix.common.utils.allLetTuple

/**
 * An event logger that logs to [FirebaseAnalytics] the events whose names match the triggers of its event specs.
 *
 * Logging is gated by privacy policy consent when a consent key is required, and collection is switched on or off
 * when the consent changes.
 */
class FirebaseAnalyticsEventLogger internal constructor(
    context: Context,
    private val firebaseAnalytics: FirebaseAnalytics,
    isEnabled: Boolean,
    private val eventSpecs: List<EventSpec>,
    private val userPropertySpecs: Map<String, String>,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val requiredPrivacyPolicyConsentKey: String?
) : LibraryEventLogger {
    companion object {
        /**
         * A missing "firebase" entry gives an enabled logger with no specs, no user properties and
         * no consent key. A "disabled" value that is not a Boolean counts as false.
         */
        fun create(context: Context, analyticsConfig: HttpAnalyticsConfiguration, ppci: PrivacyPolicyConsentInterface?)
            : FirebaseAnalyticsEventLogger {
            val firebaseConfiguration = analyticsConfig.external?.get("firebase")
            val isDisabled = firebaseConfiguration?.get("disabled") as? Boolean ?: false
            // When the cast yields null, no specs are kept and onEvent logs nothing.
            val eventSpecs = firebaseConfiguration?.get("events")?.safeUncheckedCast<List<Map<String, Any?>>>()?.let {
                FirebaseAnalyticsEventLoggerKt.parseEventSpecs(it)
            } ?: emptyList()
            val userPropertySpecs =
                firebaseConfiguration?.get("user_properties")?.safeUncheckedCast<Map<String, String>>() ?: emptyMap()
            val requiredConsentKey = firebaseConfiguration?.get("required_privacy_policy_consent_key") as? String

            // Consent is assumed when no key is required or no consent interface is given
            val isConsentAllowed = requiredConsentKey?.let { key ->
                ppci?.hasPrivacyConsentForKey(key)
            } ?: true

            // Collection is enabled unless disabled in the configuration or the required consent is missing
            val isEnabled = !isDisabled && isConsentAllowed

            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

            // isDisabledInConfiguration is assigned after construction, so it still holds false
            // while init runs. isEnabled already accounts for the configured value, and the
            // consent listener reads the flag later.
            return FirebaseAnalyticsEventLogger(context, firebaseAnalytics, isEnabled, eventSpecs, userPropertySpecs,
                ppci, requiredConsentKey).apply { isDisabledInConfiguration = isDisabled }
        }
    }

    override fun onCreate(context: Context) {}

    override fun startSession() {
        updateUserProperties()
    }

    override fun onEvent(event: Event) {
        if (!isEnabled) return

        // One event can match several specs, and each matching spec logs its own Firebase event.
        eventSpecs.forEach { eventSpec ->
            if (!eventSpec.triggers.contains(event.name)) return@forEach

            evaluateEventSpec(eventSpec, event)
        }
    }

    override fun endSession() {}

    override fun removeExternalAttribute(externalAttribute: String) {
        // Adding or removing attributes re-renders every user property, so a property whose
        // template used a removed attribute can render empty and be cleared.
        externalAttributes.remove(externalAttribute)
        updateUserProperties()
    }

    override fun setSignedIn(signedIn: Boolean) {}

    override fun resumeSession() {}

    override fun addExternalAttributes(externalAttributes: Map<String, Any>) {
        this.externalAttributes.putAll(externalAttributes)
        updateUserProperties()
    }

    // PRIVATE

    private val renderer = HttpEventMustacheBodyRenderer

    private val externalAttributes = mutableMapOf<String, Any>()

    private var isDisabledInConfiguration: Boolean = false

    /**
     * The initializer stores the value without calling the setter. Every later assignment also
     * forwards the value to setAnalyticsCollectionEnabled.
     */
    private var isEnabled: Boolean = isEnabled
        set(value) {
            field = value
            firebaseAnalytics.setAnalyticsCollectionEnabled(value)
        }

    // Re-evaluates the enabled state whenever the privacy policy consent changes
    private val privacyPolicyConsentListener = object : PrivacyPolicyConsentListener {
        override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
            AnalyticsUtils.setIabConsentString(context, iabString)

            // When allLetTuple yields null, the enabled state is left as it was. The IAB string
            // above is stored regardless.
            val (consent, requirement) = allLetTuple(
                privacyPolicyConsent,
                requiredPrivacyPolicyConsentKey,
            ) ?: return
            this@FirebaseAnalyticsEventLogger.isEnabled =
                !isDisabledInConfiguration && consent.hasPrivacyConsentForKey(requirement)
        }
    }

    /**
     * Assigning through the setter here is what first sends the enabled state to Firebase. This
     * block comes after the listener property, so the listener is initialized before it is
     * registered.
     */
    init {
        this.isEnabled = isEnabled
        privacyPolicyConsent?.addListener(privacyPolicyConsentListener)
    }

    private fun evaluateEventSpec(eventSpec: EventSpec, event: Event) {
        // Skip when the required consent, or the spec's own, is missing
        if (privacyPolicyConsent != null && requiredPrivacyPolicyConsentKey != null &&
            !privacyPolicyConsent.hasPrivacyConsentForKey(requiredPrivacyPolicyConsentKey)) return
        if (privacyPolicyConsent != null && eventSpec.requiredPrivacyPolicyConsentKey != null &&
            !privacyPolicyConsent.hasPrivacyConsentForKey(eventSpec.requiredPrivacyPolicyConsentKey)) return

        val bundle = Bundle()
        eventSpec.parameters.forEach { (parameter, template) ->
            val attributes = event.attributes
            // Event attributes are merged with external attributes, and on a shared key the
            // external value wins: {a=1} plus {a=2, b=3} gives {a=2, b=3}. Null is passed only
            // when the event has no attributes and no external ones are set.
            val parameterContext = if (attributes != null) {
                attributes + externalAttributes
            } else if (externalAttributes.isNotEmpty()) {
                externalAttributes
            } else {
                null
            }
            // A template that renders to null is stored as an empty string, so every parameter of
            // the spec is put into the bundle.
            val parameterValue = renderer.renderTemplate(template, parameterContext)
                ?.prefix(100) ?: "" // parameter values are truncated to 100 characters
            bundle.putString(parameter, parameterValue)
        }
        firebaseAnalytics.logEvent(eventSpec.event, bundle)
    }

    private fun updateUserProperties() {
        // User properties are rendered from external attributes only, never from event attributes.
        userPropertySpecs.forEach { (userProperty, template) ->
            val userPropertyValue = renderer.renderTemplate(template, externalAttributes) ?: ""

            // An empty value clears the user property
            firebaseAnalytics.setUserProperty(userProperty, userPropertyValue.ifEmpty { null })
        }
    }
}
