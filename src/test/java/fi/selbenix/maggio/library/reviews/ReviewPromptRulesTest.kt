/*
 * Runs one Robolectric test of ReviewPromptManager under a JSON config: a 30-day gap between
 * prompts, and 2 issues read or 3 launches within 7 days. Two managers over separate preference
 * files count launches and issues independently. Each check resets ShadowDialog, offers the
 * prompt, and returns the title of the latest dialog, so null means no prompt was shown.
 */
package fi.selbenix.maggio.library.reviews

import android.content.Context
import android.content.SharedPreferences
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** When the store review prompt is offered: enough launches in the period or enough issues read, and not again too soon. */
@RunWith(RobolectricTestRunner::class)
class ReviewPromptRulesTest {
    @Test
    fun promptFollowsLaunchesIssuesAndTheWaitBetweenPrompts() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup, so it applies when the activity is created; AppCompat
        // dialogs need an AppCompat theme.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        val activity = controller.setup().get()
        val config = Gson().fromJson(
            """{"minimum_days_between_prompts": 30, "editions_issues_read": 2, "app_launches": {"times": 3, "period_days": 7},
               "text_config": {"title": "Enjoying {{appname}}?", "message": "Rate us", "yes_text": "Yes", "no_text": "No"}}""",
            ReviewPromptConfig::class.java,
        )
        // This profile only feeds AppDebugInfoProvider, whose appName fills {{appname}} in the
        // title.
        val profile = UserProfile::class.java.getDeclaredConstructor(SharedPreferences::class.java, Context::class.java)
            .apply { isAccessible = true }.newInstance(activity.getSharedPreferences("profile", 0), activity)
        val debugInfo = AppDebugInfoProvider({ activity }, "agent", null, profile)
        // Each name gives its own preferences file, so counts and the last prompt time never carry
        // over between managers.
        fun manager(name: String) = ReviewPromptManager(config, activity.getSharedPreferences(name, 0), debugInfo)
        fun offered(manager: ReviewPromptManager): String? {
            // Reset first, so a dialog left by an earlier check is not read as a new one.
            ShadowDialog.reset()
            manager.opportunityToDisplayPrompt(activity)
            return ShadowDialog.getLatestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
        }

        val launches = manager("launches")
        repeat(2) { launches.tracker.onAppLaunch() }
        assertNull(offered(launches))
        launches.tracker.onAppLaunch()
        // The third launch reaches "times": 3 within the 7-day period, and {{appname}} is replaced
        // by debugInfo.appName.
        assertEquals("Enjoying ${debugInfo.appName}?", offered(launches))
        // Shown once, then not again within the days between prompts.
        launches.tracker.onAppLaunch()
        assertNull(offered(launches))

        // This is a fresh manager, so the 30-day wait started by the launches prompt does not
        // apply here.
        val issues = manager("issues")
        issues.tracker.onIssueRead()
        assertNull(offered(issues))
        issues.tracker.onIssueRead()
        // Two issues reach "editions_issues_read": 2 while launches stay at zero.
        assertEquals("Enjoying ${debugInfo.appName}?", offered(issues))
    }
}
