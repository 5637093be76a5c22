/*
 * Forwards app analytics events to the BlueConic SDK as BlueConic events, and keeps BlueConic
 * profile properties in step with externally supplied attributes. The companion create reads the
 * "blueconic" section of the external config for event specs, user-property templates, a disabled
 * flag and a consent key, then builds the logger with its starting enabled state. onEvent picks
 * the specs whose triggers contain the event name, and evaluateEventSpec renders each parameter
 * template over event plus external attributes before calling createEventWithData. The shared
 * externalAttributes map also feeds updateUserProperties, which runs on every attribute change and
 * on startSession. A consent listener switches the enabled flag whenever the privacy policy
 * changes.
 */
package fi.selbenix.blueconicanalytics

import android.app.Activity
import android.content.Context

import com.blueconic.BlueConicClient
import com.blueconic.BlueConicClientFactory
import com.blueconic.impl.BlueConicClientImpl

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventMustacheBodyRenderer
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.safeUncheckedCast
import fi.selbenix.common.utils.allLetTuple

class BlueConicAnalyticsEventLogger(
    private val blueConicClient: BlueConicClient,
    private val eventSpecs: List<EventSpec>,
    isEnabled: Boolean,
    private val userPropertySpecs: Map<String, String>,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val requiredPrivacyPolicyConsentKey: String?,
    private val analyticsContextUpdater: AnalyticsContextUpdater
) : LibraryEventLogger {
    private val renderer = HttpEventMustacheBodyRenderer
    /**
     * Accumulates attributes from addExternalAttributes; a later value for an existing key
     * replaces the earlier one.
     */
    private val externalAttributes = mutableMapOf<String, Any>()
    private var isEnabled = isEnabled
    /**
     * Assigned by create only after the constructor has run; while true, a consent change can
     * never re-enable logging.
     */
    private var blueConicDisabled = false
    private val privacyPolicyConsentListener = object : PrivacyPolicyConsentListener {
        override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
            // When allLetTuple yields null, the listener returns without touching the enabled
            // state.
            val (consent, key) = allLetTuple(privacyPolicyConsent, requiredPrivacyPolicyConsentKey) ?: return

            // For example, with the logger not disabled and the key granted, logging becomes
            // enabled; revoking the key disables it again.
            this@BlueConicAnalyticsEventLogger.setEnabled(!this@BlueConicAnalyticsEventLogger.blueConicDisabled && consent.hasPrivacyConsentForKey(key))
        }
    }

    companion object {
       fun create(
            activity: Activity,
            analyticsConfig: HttpAnalyticsConfiguration,
            analyticsContextUpdater: AnalyticsContextUpdater,
            ppci: PrivacyPolicyConsentInterface?
        ): BlueConicAnalyticsEventLogger {

            val external = analyticsConfig.external
            val blueConicConfig = external?.get("blueconic")
            val blueConicDisabled = blueConicConfig?.get("disabled") as? Boolean ?: false
            // A missing "events" entry gives an empty spec list, so onEvent then sends nothing.
            val eventSpecs = blueConicConfig?.get("events")?.safeUncheckedCast<List<Map<*, *>>>()?.let { BlueConicAnalyticsEventLoggerKt.parseEventSpecs(it) } ?: emptyList()
            val userPropertySpecs = blueConicConfig?.get("user_properties")?.safeUncheckedCast<Map<String, String>>() ?: emptyMap()
            val requiredPrivacyPolicyConsentKey = blueConicConfig?.get("required_privacy_policy_consent_key") as? String

            // If required privacy policy consent key is set and PPCI is provided check if the
            // user has given us consent to log events
            var isEnabled = true
            // With no consent key, or no consent interface, logging starts enabled.
            if (requiredPrivacyPolicyConsentKey != null) {
                if (ppci != null) {
                    isEnabled = ppci.hasPrivacyConsentForKey(requiredPrivacyPolicyConsentKey)
                }
            }

            if (blueConicDisabled) {
                // Explicitly disable the event logger
                isEnabled = false
            }
            val blueConicClient = BlueConicClientFactory.getInstance(activity)

            return BlueConicAnalyticsEventLogger(
                blueConicClient,
                eventSpecs,
                isEnabled,
                userPropertySpecs,
                ppci,
                requiredPrivacyPolicyConsentKey,
                analyticsContextUpdater
            ).also { it.blueConicDisabled = blueConicDisabled }
        }
    }

    /**
     * Pushes the starting state to the BlueConic client and subscribes to consent changes so that
     * later changes reach setEnabled.
     */
    init {
        setEnabled(isEnabled)
        privacyPolicyConsent?.addListener(privacyPolicyConsentListener)
        val impl = blueConicClient as BlueConicClientImpl
        impl.setEnabled(isEnabled)
    }

    override fun onCreate(context: Context) {
    }


    private fun evaluateEventSpec(spec: EventSpec, event: Event) {
        // Consent is checked again for every spec at send time, so revoked consent blocks events
        // even if the enabled flag has not caught up. A spec's own key must be granted as well.
        if (privacyPolicyConsent != null && requiredPrivacyPolicyConsentKey != null) {
            if (!privacyPolicyConsent.hasPrivacyConsentForKey(requiredPrivacyPolicyConsentKey)) {
                return
            }
        }
        if (privacyPolicyConsent != null && spec.requiredPrivacyPolicyConsentKey != null) {
            if (!privacyPolicyConsent.hasPrivacyConsentForKey(spec.requiredPrivacyPolicyConsentKey)) {
                return
            }
        }

        val renderedParameters = mutableMapOf<String, String>()

        // External attributes win over event attributes that share a key; if the event has no
        // attributes and no external ones exist, the renderer gets null. A template that renders
        // to null is sent as an empty string.
        spec.parameters.forEach { (name, template) ->
            val allAttributes = event.attributes?.plus(externalAttributes) ?: externalAttributes.ifEmpty { null }
            renderedParameters[name] = renderer.renderTemplate(template, allAttributes) ?: ""
        }

        val impl = blueConicClient as BlueConicClientImpl
        // Reading the client's activity and creating the event both happen under a lock on the
        // client object, the same lock that BlueConicProfile.getProfileValue takes.
        synchronized(impl) {
            val activity = impl.activity
            impl.createEventWithData(spec.event, HashMap(renderedParameters), activity)
        }
    }

    private fun setEnabled(isEnabled: Boolean) {
        this.isEnabled = isEnabled

        val impl = blueConicClient as BlueConicClientImpl
        impl.setEnabled(isEnabled)
    }

    /**
     * User property templates are rendered over external attributes only, never event attributes,
     * and every property is rewritten on each call.
     */
    private fun updateUserProperties() {
        userPropertySpecs.forEach { (name, template) ->
            val renderedValue = renderer.renderTemplate(template, externalAttributes) ?: ""
            val impl = blueConicClient as BlueConicClientImpl
            impl.setProfileValue(name, renderedValue)
        }

        val impl = blueConicClient as BlueConicClientImpl
        // The current profile id is pushed into the analytics context after every property update.
        analyticsContextUpdater.update(mapOf("blueConicProfileID" to impl.profileId))
    }

    override fun addExternalAttributes(externalAttributes: Map<String, Any>) {
        this.externalAttributes.putAll(externalAttributes)

        updateUserProperties()
    }

    override fun endSession() {
    }

    /**
     * The disabled state drops events before any spec is examined; one event can fire several
     * specs, in list order.
     */
    override fun onEvent(event: Event) {
        if (!isEnabled) {
            return
        }

        eventSpecs.filter { it.triggers.contains(event.name) }.forEach { spec ->
            evaluateEventSpec(spec, event)
        }
    }

    override fun removeExternalAttribute(externalAttribute: String) {
        externalAttributes.remove(externalAttribute)
        updateUserProperties()
    }

    override fun resumeSession() {
    }

    override fun setSignedIn(signedIn: Boolean) {

    }

    override fun startSession() {
        updateUserProperties()
    }
}
