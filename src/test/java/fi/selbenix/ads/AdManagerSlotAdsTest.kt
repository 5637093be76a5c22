/*
 * Runs the ads setup against a local server that is started and stopped around each test. The
 * first test downloads the SDK app config twice, expecting a fetch and then an unchanged answer.
 * It then creates an AdManager with the config's ads identifier, turns on slot ads and polls for
 * an ad until the slot selector writes its state file. The second test passes when two messages
 * with no usable payload or store are handled without throwing.
 */
package fi.selbenix.ads

import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.AdsConfig
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

/** The steps SdkFactory takes for Richie.ads: SDK app config (ETag), then an AdManager with slot ads. */
@RunWith(RobolectricTestRunner::class)
class AdManagerSlotAdsTest {
    private lateinit var server: StandInServer
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = StandInServer.start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun download(appconfigDownload: AppconfigDownload<AdsConfig>): EtagDownload.Result {
        // The callback may run on another thread. The latch makes the test wait for it, and result
        // is visible once await returns.
        val done = CountDownLatch(1)
        var result: EtagDownload.Result? = null
        appconfigDownload.download { result = it; done.countDown() }
        // Fails the test when no result arrives within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return result!!
    }

    @Test
    fun sdkConfigIsFetchedOnceThenTheSlotAdSelectorRuns() {
        val preferences = context.getSharedPreferences("richie-sdk-appconfig", Context.MODE_PRIVATE)
        val networking = AppdataNetworkingImpl(context)
        val store = AppconfigStore(AdsConfig.serializer(), preferences)
        val appconfigDownload = AppconfigDownload(
            UrlProvider.appConfigUrl(context, "test-app"), networking, networking, store, preferences, NetworkStateProvider(context)
        )

        // The first download must fetch the config and the second must report it unchanged before
        // the stored config is read.
        assertEquals(EtagDownload.Result.SUCCESS, download(appconfigDownload))
        assertEquals(EtagDownload.Result.NOT_MODIFIED, download(appconfigDownload))
        // Fails with a null pointer error when the config or its ads identifier is missing.
        val appId = store.appconfig!!.adsIdentifier!!
        assertEquals("test-app", appId)

        val adManager = AdManager.create(context, appId, StorageOption.INTERNAL, networking)
        adManager.setUsesSlotAds()

        // Once the selector script is in, choosing a slot's ad runs it (it has none) and keeps the
        // state it reports.
        val stateFile = File(context.filesDir, "richie-ads/slot-selector/state.json")
        // Polls every 50 ms for up to 20 seconds. Each round must find no ad for the slot, and the
        // loop ends once the selector has written its state.
        val deadline = System.currentTimeMillis() + 20000
        while (!stateFile.exists() && System.currentTimeMillis() < deadline) {
            assertNull(adManager.nextFlightForSlot("article"))
            Thread.sleep(50)
        }
        // After the loop the file must exist and mention "shown"; readText throws if it was never
        // written.
        assertTrue(stateFile.readText().contains("shown"))
    }

    @Test
    fun aBareConsentMessageOrAParameterWithNoStoreIsIgnored() {
        // mraid.js sends richie.setConsent() with no argument as a message without a payload.
        val processor = RichieMraidEventProcessor(null, null, null)
        // Nothing is checked beyond these calls returning without an exception, and the processor
        // is built with null for all three arguments.
        processor.handleEventMessage("richie.setConsent", "{}", "", null, context)
        processor.handleEventMessage("richie.setGlobalPersistedParameter", """{"payload": {"key": "k", "value": "v"}}""", "", null, context)
    }
}
