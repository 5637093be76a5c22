/*
 * Each test builds a BlueConic logger with BlueConicAnalyticsEventLogger.create from a
 * configuration parsed by Gson, a PrivacyPolicyConsent and an AnalyticsContextUpdater. It then
 * passes events to onEvent and reads the messages the logger sent from the log lines Robolectric's
 * ShadowLog records under the "BlueConic" tag. Between sends, setConsentData changes the given
 * consent keys, and the assertions check which messages still appear. Each test builds its own
 * activity, configuration, consent and logger, so no state passes from one test to the next.
 */
package fi.selbenix.blueconicanalytics

import android.app.Activity
import com.blueconic.BlueConicClientFactory
import com.google.gson.Gson
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The BlueConic logger: which events it sends, with what, and only while the consent it needs holds. */
@RunWith(RobolectricTestRunner::class)
class BlueConicLoggerTest {
    @Test
    fun matchingEventsAreSentWithRenderedParametersWhileConsentHolds() {
        // setup() creates, starts and resumes a plain Activity, which then serves as the context
        // for the preferences, the logger and the BlueConic client.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Two specs fire on "Article Opened", and the third has no triggers at all; each {{Name}}
        // in a template is filled from event attributes or from external attributes.
        val configuration = Gson().fromJson(
            """{"external": {"blueconic": {"required_privacy_policy_consent_key": "analytics",
                "events": [
                    {"triggers": ["Article Opened", "Article Shared"], "event": "PAGEVIEW", "parameters": {"article": "{{ArticleId}} in {{Section}}"}},
                    {"triggers": ["Article Opened"], "event": "CLICK", "parameters": {"what": "open"}},
                    {"triggers": [], "event": "NEVER", "parameters": {}}],
                "user_properties": {"section": "{{Section}}"}}}}""",
            HttpAnalyticsConfiguration::class.java,
        )
        // The consent starts with "analytics" given, which is the key the configuration requires,
        // so sending is allowed from the first event.
        val consent = PrivacyPolicyConsent(AndroidVersionUtils.legacyPreferences(activity), 1, listOf("analytics"), true)
        // Collects every map the logger passes to update, so that the BlueConic profile ID it
        // reports can be checked later.
        val context = mutableMapOf<String, Any?>()
        val logger = BlueConicAnalyticsEventLogger.create(activity, configuration, object : AnalyticsContextUpdater {
            override fun update(values: Map<String, *>) { context.putAll(values) }
        }, consent)
        // Clearing the log first makes the returned list hold only the messages these events
        // produced, in the order they were logged.
        fun sent(vararg events: Event): List<String> {
            ShadowLog.clear()
            events.forEach(logger::onEvent)
            return ShadowLog.getLogsForTag("BlueConic").map { it.msg }
        }

        // "Section" fills the user property template, so profile property "section" becomes
        // "culture", and it also fills later parameter templates.
        logger.addExternalAttributes(mapOf("Section" to "culture"))
        val client = BlueConicClientFactory.getInstance(activity)
        assertEquals(listOf("culture"), client.getProfileValues("section").toList())
        // The profile ID reported through the context updater must equal the factory client's own
        // ID.
        assertEquals(client.profileId, context["blueConicProfileID"])

        val opened = Event.create("Article Opened").withAttribute("ArticleId", "a-1")
        // "Article Opened" matches the PAGEVIEW and CLICK specs in configuration order, and "a-1
        // in culture" joins the event's ArticleId with the external Section; "Other" matches
        // nothing and adds no message.
        assertEquals(listOf("Event PAGEVIEW {article=a-1 in culture}", "Event CLICK {what=open}"), sent(opened, Event.create("Other")))

        // Consent withdrawn: nothing is sent until it is given again.
        consent.setConsentData("", "", "", "", emptyList())
        assertEquals(emptyList<String>(), sent(opened))
        // With "analytics" given again, "Article Shared" matches only the PAGEVIEW spec, so
        // exactly one message is sent.
        consent.setConsentData("", "", "", "", listOf("analytics"))
        assertEquals(1, sent(Event.create("Article Shared")).size)
    }

    @Test
    fun aSpecWithItsOwnConsentKeyIsSentOnlyOnceThatKeyIsGiven() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // This spec has its own required key, "marketing", in addition to the logger-wide
        // "analytics".
        val configuration = Gson().fromJson(
            """{"external": {"blueconic": {"required_privacy_policy_consent_key": "analytics",
                "events": [{"triggers": ["Article Opened"], "event": "PAGEVIEW", "parameters": {},
                    "required_privacy_policy_consent_key": "marketing"}]}}}""",
            HttpAnalyticsConfiguration::class.java,
        )
        val consent = PrivacyPolicyConsent(AndroidVersionUtils.legacyPreferences(activity), 1, emptyList(), true)
        val logger = BlueConicAnalyticsEventLogger.create(activity, configuration, object : AnalyticsContextUpdater {
            override fun update(values: Map<String, *>) = Unit
        }, consent)
        fun sent(): List<String> {
            ShadowLog.clear()
            logger.onEvent(Event.create("Article Opened"))
            return ShadowLog.getLogsForTag("BlueConic").map { it.msg }
        }

        // The logger-wide key alone is not enough, because the spec's own key is still missing.
        consent.setConsentData("", "", "", "", listOf("analytics"))
        assertEquals(emptyList<String>(), sent())
        consent.setConsentData("", "", "", "", listOf("analytics", "marketing"))
        // With both keys given the event is sent, and the empty parameter map renders as "{}".
        assertEquals(listOf("Event PAGEVIEW {}"), sent())
    }

    @Test
    fun aLoggerDisabledInTheConfigurationStaysOffWhenConsentIsGiven() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val configuration = Gson().fromJson(
            """{"external": {"blueconic": {"disabled": true, "required_privacy_policy_consent_key": "analytics",
                "events": [{"triggers": ["Article Opened"], "event": "PAGEVIEW", "parameters": {}}]}}}""",
            HttpAnalyticsConfiguration::class.java,
        )
        val consent = PrivacyPolicyConsent(AndroidVersionUtils.legacyPreferences(activity), 1, emptyList(), true)
        val logger = BlueConicAnalyticsEventLogger.create(activity, configuration, object : AnalyticsContextUpdater {
            override fun update(values: Map<String, *>) = Unit
        }, consent)

        // The required key is given, yet the "disabled" flag keeps every event from being sent.
        consent.setConsentData("", "", "", "", listOf("analytics"))
        ShadowLog.clear()
        logger.onEvent(Event.create("Article Opened"))
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("BlueConic").map { it.msg })
    }
}
