package fi.selbenix.maggio.library.ui.editions

import android.content.Intent
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.AppTestRunner
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.TestKeyStore
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.visibleTexts
import fi.selbenix.maggio.library.waitUntil
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer

/** The E-paper tab of the launched app: the served catalog's issues of the tab's product. */
@RunWith(AppTestRunner::class)
@Config(application = LibraryApplication::class)
class EditionsTabTest {
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StandInServer.start()
            TestKeyStore.install()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    @Test
    fun theEpaperTabShowsTheServedIssues() {
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        var next: Intent? = null
        waitUntil(what = "the main activity") { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null }
        val main = Robolectric.buildActivity(LibraryActivity::class.java, next).setup().visible().get()

        val bar = main.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
        bar.selectedItemId = bar.menu.getItem(1).itemId
        waitUntil(what = "the latest issue") { main.visibleTexts().contains("Demo Daily 2/2024") }
    }
}
