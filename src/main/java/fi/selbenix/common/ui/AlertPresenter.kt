package fi.selbenix.common.ui

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.utils.AndroidVersionUtils
import java.util.Date
import kotlin.system.exitProcess

object AlertPresenter {
    /**
     * Presents alerts where you specify a list of conditions when it is to be shown and a list of buttons to display.
     * The code will compare the appropriate preferences to decide if the alerts are to be shown and update the preferences accordingly.
     *
     * If the alert was shown, the next one is only handled after the user has dismissed it.
     *
     * @param alerts A list of alerts to be presented. These are shown one by one and if some of them are not to be presented, they are ignored.
     */
    fun presentAlerts(context: Context, alerts: List<AlertDescription>, preferencesName: String? = null) {
        // An empty list ends the chain. Each call handles the head of the list and then recurses
        // on the rest.
        val description = alerts.firstOrNull() ?: return

        val prefs = preferencesName?.let { context.getSharedPreferences(it, Context.MODE_PRIVATE) }
            ?: AndroidVersionUtils.legacyPreferences(context)

        // The rest of the list is passed in as the callback. The next alert is handled only after
        // this one is skipped or dismissed.
        presentAlert(context, prefs, description) { presentAlerts(context, alerts.drop(1), preferencesName) }
    }

    private fun presentAlert(
        context: Context,
        preferences: SharedPreferences,
        description: AlertDescription,
        function: () -> Unit
    ) {
        val info = AndroidVersionUtils.packageInfo(context)

        // A match here skips the alert before any version, nag or timestamp check, and its
        // last-shown time is left untouched.
        if (preferences.getString("lastAlertIdentifierKey", null) == description.identifier) {
            // This alert has been shown already, just let the next action have a go.
            function()
            return
        }

        val currentVersionNumber = info.versionCode
        val maxVersionNumber = description.maxVersion
        val lastShownDateKey = "lastshown ${description.identifier}"
        // 0 means this alert has never been shown.
        val lastShownUnixtime = preferences.getLong(lastShownDateKey, 0)
        val nowUnixtime = Date().time

        // 300000 ms is five minutes. A never-shown alert always qualifies, since its stored time
        // is 0.
        val shouldNagWithALittleBreak =
            description.nagType == AlertDescription.NagType.ALWAYS && nowUnixtime - lastShownUnixtime > 300000
        val shouldNagForever =
            description.nagType == AlertDescription.NagType.ONCE && lastShownUnixtime == 0L
        val shouldNagWithAnIntent =
            description.nagType == AlertDescription.NagType.ALWAYS_QUIT
        // A missing modified date never counts as an edit.
        val hasBeenEdited = (description.modified?.time ?: 0L) > lastShownUnixtime

        if (maxVersionNumber != null && currentVersionNumber > maxVersionNumber) {
            // We have passed the maximum version this should be shown to, just let the next action have a go.
            function()
            return
        }

        when {
            !shouldNagWithALittleBreak && !shouldNagForever && !shouldNagWithAnIntent && !hasBeenEdited -> {
                // No reason to show this, let the next action take its turn.
                function()
                return
            }
            else -> Unit
        }
        // show() returns at once, so the time below is recorded when the dialog appears, not when
        // it is dismissed.
        showAlert(context, description, function)

        preferences.edit {
            // Record the current time as the last nag time.
            putLong(lastShownDateKey, nowUnixtime)
        }
    }

    private fun showAlert(context: Context, description: AlertDescription, function: (() -> Unit)?) {
        val builder = AlertDialog.Builder(context)
        builder.setCustomTitle(titleViewForAlert(context, description.title))
        val titles = description.buttons.map { it.title }
        builder.setItems(titles.toTypedArray()) { _, position ->
            val url = description.buttons[position].actionUrl

            if (url != null) {
                CommonIntentLauncher.openUrl(url.toString(), context)
            }
            // ALWAYS_QUIT ends the process after opening any URL, so the callback and later alerts
            // never run.
            if (description.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                exitProcess(0)
            }

            function?.invoke()
        }
        builder.setOnCancelListener {
            if (description.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                exitProcess(0)
            }

            function?.invoke()
        }

        val dialog = builder.create()
        dialog.show()
    }

}
