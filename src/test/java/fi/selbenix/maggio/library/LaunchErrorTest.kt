/*
 * Checks that when the app config answers 404, the launch screen shows the code of
 * LaunchError.APP_CONFIG_404 and never starts another activity.
 */
package fi.selbenix.maggio.library

import android.content.Intent
import fi.selbenix.maggio.library.ui.LaunchActivity
import org.junit.AfterClass
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.AppEndpoints
import standin.StandInServer

/**
 * An app config answered 404: the launch screen shows the launch error code and stays.
 */
@RunWith(AppTestRunner::class)
@Config(application = LibraryApplication::class)
class LaunchErrorTest {
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StandInServer.start()
            // Set before any test in the class runs, so the app's first app config request already
            // meets the withdrawn config.
            server.state[AppEndpoints.APP_CONFIG_WITHDRAWN] = true
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    @Test
    fun appConfig404ShowsTheLaunchErrorCode() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        waitUntil(what = "the error code") { launch.visibleTexts().any { it.contains(LaunchError.APP_CONFIG_404.code) } }
        // Once the code shows, no activity has been started, so the launch screen stays.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
