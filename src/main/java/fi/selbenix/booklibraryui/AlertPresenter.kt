/*
 * Shows a configured alert dialog only as often as its nag type allows, keeping the last display
 * time in shared preferences under a key built from the alert's identifier. presentAlert decides
 * whether to show it. showAlert builds the dialog, whose buttons may open a URL. Unless the alert
 * quits the app, the optional callback runs either at once or after the dialog is answered or
 * cancelled.
 */
package fi.selbenix.booklibraryui

import android.app.AlertDialog
import android.content.Context

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.utils.AndroidVersionUtils

import java.util.Date

import kotlin.system.exitProcess

public object AlertPresenter {
    private fun showAlert(context: Context, description: AlertDescription, function: (() -> Unit)?) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(description.title)
        builder.setItems(
            description.buttons.map { it.title }.toTypedArray()
        ) { _, index ->
            description.buttons[index].actionUrl?.let {
                CommonIntentLauncher.openUrl(it.toString(), context)
            }
            // A tapped button still opens its URL before an ALWAYS_QUIT alert ends the process.
            if (description.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                exitProcess(0)
            } else {
                function?.invoke()
            }
        }
        builder.setOnCancelListener {
            if (description.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                exitProcess(0)
            } else {
                function?.invoke()
            }
        }

        val dialog = builder.create()
        dialog.show()
    }

    public fun presentAlert(context: Context, preferencesName: String, description: AlertDescription?, function: (() -> Unit)? = null) {
        val prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

        if (description == null) {
            Log.debug { "No alert to present." }
            if (function != null) {
                function()
            }
            return
        }

        val versionCode = AndroidVersionUtils.packageInfo(context).versionCode
        val applicableTo = description.maxVersion
        val appPresentedAtKey = "lastshown ${description.identifier}"
        val appPresentedAt = prefs.getLong(appPresentedAtKey, 0L)
        val now = Date().time

        // ALWAYS alerts reappear only once more than five minutes (300000 ms) have passed since
        // the last display. A never-shown alert reads as time 0, so it qualifies at once.
        val showAlways = description.nagType == AlertDescription.NagType.ALWAYS && now - appPresentedAt > 5 * 60 * 1000
        val showOnce = description.nagType == AlertDescription.NagType.ONCE && appPresentedAt == 0L
        val alwaysQuitAndThereIsAnAlert = description.nagType == AlertDescription.NagType.ALWAYS_QUIT
        // For example, with maxVersion 40, version 41 skips the alert and only runs the callback,
        // while version 40 may still see it.
        if (applicableTo != null && versionCode > applicableTo) {
            // The alert only applies to app versions up to maxVersion
            if (function != null) {
                function()
            }
            return
        }
        if (showAlways || showOnce || alwaysQuitAndThereIsAnAlert) {
            showAlert(context, description, function)

            // The time is saved as soon as the dialog is shown rather than on dismissal, so both
            // the five-minute window and the ONCE check count from display.
            val editor = prefs.edit()
            editor.putLong(appPresentedAtKey, now)
            editor.apply()
            return
        }
        if (function != null) {
            function()
        }
    }
}
