/*
 * Decides when to show a dialog asking the user to review the app in the store, and shows it.
 * opportunityToDisplayPrompt compares the tracker's launch dates, issues read and last prompt date
 * with the config, and calls showPrompt when a rule is met. showPrompt records the prompt date,
 * which starts the next quiet period.
 */
package fi.selbenix.maggio.library.reviews

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import java.util.Calendar

class ReviewPromptManager(
    private val config: ReviewPromptConfig,
    sharedPreferences: SharedPreferences,
    private val appDebugInfoProvider: AppDebugInfoProvider,
) {
    /**
     * Only the newest times launches of those kept are checked.
     */
    val tracker: ReviewPromptTracker = ReviewPromptTracker((config.appLaunches.times * 2), sharedPreferences)

    private fun showPrompt(context: Context) {
        val dialogClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        val marketUrl = "market://details?id=${context.packageName}"
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))
                        // If no app handles the store link, the error is logged and the dialog
                        // still closes.
                        try {
                            context.startActivity(intent, null)
                        } catch (e: ActivityNotFoundException) {
                            Log.error("Unable to open play store for review")
                        }
                        dialog.dismiss()
                    }

                    DialogInterface.BUTTON_NEGATIVE ->
                        dialog.dismiss()

                    else -> {}
                }
            }
        val appName = appDebugInfoProvider.appName
        val textConfig = config.textConfig
        try {
            AlertDialog.Builder(context).apply {
                // A null app name replaces {{appname}} with nothing.
                setTitle(textConfig.title.replace("{{appname}}", appName ?: ""))
                setMessage(textConfig.message)
                setPositiveButton(textConfig.yesText, dialogClickListener)
                setNegativeButton(textConfig.noText, dialogClickListener)
            }.create().show()

            // Recorded only after show() returns, so a dialog that fails to build or show starts
            // no quiet period.
            tracker.onPromptRequested()
        } catch (e: Exception) {
            Log.error("Error trying to show the review prompt")
        }
    }

    fun opportunityToDisplayPrompt(activity: Context) {
        val lastPromptDate = tracker.lastPromptDate
        if (lastPromptDate != null) {
            val daysBetweenPrompts = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, -config.minimumDaysBetweenPrompts)
            }.time
            // The cutoff is now minus minimumDaysBetweenPrompts days; a prompt after it means the
            // quiet period is still running.
            if (lastPromptDate > daysBetweenPrompts) {
                return
            }
        }
        // Keeps the newest times launches, e.g. with times 5 and 8 stored launches, indices 3 to
        // 7.
        val appLaunches = { ->
            val appLaunches = tracker.appLaunches
            if (appLaunches.size > config.appLaunches.times) {
                appLaunches.subList(appLaunches.size - config.appLaunches.times, appLaunches.size)
            } else {
                appLaunches
            }
        }()

        appLaunches.firstOrNull()?.apply {
            val appLaunchesRangeDays = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, -config.appLaunches.periodDays)
            }.time
            // The first kept launch is the oldest, so if it lies within periodDays days all of
            // them do; with times 5 and periodDays 7, five launches in the last 7 days show the
            // prompt.
            if (appLaunches.size >= config.appLaunches.times && this >= appLaunchesRangeDays) {
                showPrompt(activity)
                return
            }
        }

        // Reached when the launch rule is not met; reading at least editionsIssuesRead issues is
        // enough on its own.
        if (tracker.issuesRead < config.editionsIssuesRead) {
            return
        }

        showPrompt(activity)
    }

    companion object {
        /**
         * The manager of the current app instance, for the screens to offer the prompt.
         */
        var configuredInstance: ReviewPromptManager? = null
    }
}
