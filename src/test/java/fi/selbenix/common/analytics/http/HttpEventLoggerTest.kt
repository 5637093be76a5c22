package fi.selbenix.common.analytics.http

import org.robolectric.RuntimeEnvironment
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.ExternalValueProvider
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.CoreEndpoints
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class HttpEventLoggerTest {
    private lateinit var server: StandInServer
    /**
     * Consent keys granted so far; the list starts empty, so the logger sees no consent until a
     * test adds keys.
     */
    private val granted = mutableListOf<String>()

    /**
     * Every answer is computed from granted at call time, and the IAB, US and GPP strings are
     * fixed.
     */
    private val consent = object : PrivacyPolicyConsentInterface {
        override fun hasPrivacyConsentForKey(key: String) = key in granted
        override fun getAcceptedKeys(): List<String> = granted
        override fun addListener(listener: PrivacyPolicyConsentListener) = Unit
        override fun getIabString() = "iab"
        override fun getUsString() = "us"
        override fun getGppString() = ""
        override fun getGppSid() = ""
        override fun getAnalyticsPrivacyPolicyConsentString() = granted.joinToString(",")
    }

    @Before
    fun setUp() {
        server = StandInServer.start(0)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * BASE is replaced before decoding so that every configured URL points at this test's server,
     * and onCreate runs before the logger is returned.
     */
    private fun logger(configuration: String): HttpEventLogger {
        val config = JsonSerialization.default.decodeFromString(
            HttpAnalyticsConfiguration.serializer(), configuration.replace("BASE", server.base())
        )
        // Only the consent provider is supplied; the other values are null.
        val values = ExternalValueProvider.Values(null, { consent }, null, null)
        return HttpEventLogger(
            config,
            URLDownloadQueue("events", RuntimeEnvironment.getApplication()),
            "test-agent",
            SharedStateStorage(),
            object : ExternalValueProvider { override fun getValues() = values },
        ).also { it.onCreate(RuntimeEnvironment.getApplication()) }
    }

    /**
     * Polls every 20 ms for up to 15 seconds until count events have arrived, then returns a copy.
     * On timeout it returns fewer events instead of failing, so callers must check the size.
     */
    private fun awaitEvents(count: Int): List<StandInServer.Request> {
        val events = CoreEndpoints.analyticsEvents(server)
        val deadline = System.currentTimeMillis() + 15000
        while (events.size < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return events.toList()
    }

    @Test
    fun sendsTheRenderedEventToItsConfiguredUrl() {
        val logger = logger(
            """{"events": {"Did read": [{"url": "BASE/analytics/events?article={{Article}}", "method": "POST",
                "headers": {"X-App": "{{BundleID}}"},
                "body_json": {"name": "{{Article}}", "signedIn": "{{UserIsSignedIn}}"}}]}}"""
        )

        // The quotes in the title check that the value is escaped inside the JSON body and decoded
        // intact from the query string.
        logger.onEvent(Event.create("Did read").withAttribute("Article", "A \"quoted\" title"))

        val request = awaitEvents(1).single()
        assertEquals("POST", request.method)
        assertEquals("A \"quoted\" title", request.query["article"])
        assertEquals("test-agent", request.header("User-Agent"))
        // {{BundleID}} renders as the application's package name.
        assertEquals(RuntimeEnvironment.getApplication().packageName, request.header("X-App"))
        assertTrue(request.header("Content-Type")!!.startsWith("application/json"))
        val body = JSONObject(request.text())
        assertEquals("A \"quoted\" title", body.getString("name"))
        // No user is signed in, so {{UserIsSignedIn}} renders as the string "false".
        assertEquals("false", body.getString("signedIn"))
    }

    @Test
    fun externalNumbersInTheConfigurationKeepTheirValue() {
        val config = JsonSerialization.default.decodeFromString(
            HttpAnalyticsConfiguration.serializer(), """{"external": {"tracker": {"sample_rate": 0.1, "timestamp": 1733127000.25}}}"""
        )
        // Numbers under external decode as Doubles equal to their JSON literals, with the
        // fractional part kept.
        assertEquals(mapOf("sample_rate" to 0.1, "timestamp" to 1733127000.25), config.external!!["tracker"])
    }

    @Test
    fun consentDecidesWhatIsSentAndWhichValuesEventsCarry() {
        val logger = logger(
            """{"events": {"Tracked": [{"url": "BASE/analytics/events", "method": "POST",
                  "required_privacy_policy_consent_key": "tracking",
                  "body_json": {"email": "{{Email}}", "npa": "{{Npa}}"}}]},
                "attributes_requiring_privacy_policy_consent_keys": [{"required_privacy_policy_consent_key": "marketing", "attributes": ["Email"]}],
                "bound_parameters": [{"type": "consent", "parameter": "Npa",
                  "value": {"consent_key": "ads", "if_consent_given": 0, "if_consent_not_given": 1}}]}"""
        )
        // A lambda, so each send gets a fresh event carrying the same Email attribute.
        val event = { Event.create("Tracked").withAttribute("Email", "a@b.c") }

        // Nothing is granted yet, and the event requires "tracking", so it is not sent.
        logger.onEvent(event())
        granted += "tracking"
        // "tracking" now allows the send, but "marketing" is missing, so Email is dropped and Npa
        // takes if_consent_not_given, giving the body "null"/1.
        logger.onEvent(event())
        granted += listOf("marketing", "ads")
        // With every key granted, Email is kept and "ads" gives Npa the value 0.
        logger.onEvent(event())

        awaitEvents(2)
        // Once the two expected events have arrived, the short wait lets a stray third request
        // land, so the size check can catch it.
        Thread.sleep(300)
        val bodies = CoreEndpoints.analyticsEvents(server).map { JSONObject(it.text()) }
        assertEquals(2, bodies.size)
        // Compared as a set, so the order in which the two requests arrive does not matter.
        assertEquals(setOf("null/1", "a@b.c/0"), bodies.map { "${it.getString("email")}/${it.getString("npa")}" }.toSet())
    }
}
