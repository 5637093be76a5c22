package fi.selbenix

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.ads.AdManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class RichieAdsTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun startThenAdsFetchesTheSdkConfigAndRunsTheSlotAdSelector() {
        Richie.start("test-app", ApplicationProvider.getApplicationContext())
        var adManager: AdManager? = null
        var answered = false
        Richie.ads { adManager = it; answered = true }

        val deadline = System.currentTimeMillis() + 20000
        while (!answered && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertNotNull(adManager)
        assertTrue("/richie-sdk/test-app/appconfig.json" in server.received.map { it.path })

        // Once the selector script is in, choosing a slot's ad runs it (it has none) and keeps
        // the state it reports.
        val stateFile = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "richie-ads/slot-selector/state.json")
        while (!stateFile.exists() && System.currentTimeMillis() < deadline) {
            assertNull(adManager!!.nextFlightForSlot("article"))
            Thread.sleep(50)
        }
        assertTrue(stateFile.readText().contains("shown"))
    }
}
