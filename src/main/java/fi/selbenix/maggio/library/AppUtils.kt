/*
 * Restarts the app process through ProcessPhoenix, either unconditionally or only when a
 * caller-given identifier differs from the one kept in legacy shared preferences. The identifier
 * is stored before the restart starts, so the new process sees it as already seen.
 */
package fi.selbenix.maggio.library

import android.content.Context
import android.content.Intent

import com.jakewharton.processphoenix.ProcessPhoenix

import fi.selbenix.common.utils.AndroidVersionUtils

object AppUtils {
    fun restartApp(context: Context) {
        val packageName = context.packageName
        // Throws when the package has no launch intent, so the restart list is never empty.
        val intents: Array<Intent> =
            arrayOf(
                context
                    .getPackageManager()
                    .getLaunchIntentForPackage(packageName)
                    ?: throw IllegalStateException(
                        "Unable to determine default activity for $packageName. " +
                            "Does an activity specify the DEFAULT category in its intent filter?",
                    ),
            )
        // NEW_TASK with CLEAR_TASK starts the launch activity in a fresh task instead of over the
        // old stack.
        intents[0].addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
        )
        val processPhoenixIntent = Intent(context, ProcessPhoenix::class.java)
        processPhoenixIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        processPhoenixIntent.putParcelableArrayListExtra(
            "phoenix_restart_intents",
            ArrayList(intents.asList()),
        )
        processPhoenixIntent.putExtra("phoenix_main_process_pid", android.os.Process.myPid())
        context.startActivity(processPhoenixIntent)
    }

    fun restartAppIfIdentifierHasChanged(
        context: Context,
        identifier: String?,
    ) {
        if (saveForceForegroundRestartIdentifier(context, identifier)) {
            restartApp(context)
        }
    }

    /**
     * Null or blank clears the saved value and returns false; e.g. saved "a", given "b" commits
     * "b" and returns true, and a repeat "b" returns false.
     */
    fun saveForceForegroundRestartIdentifier(
        context: Context,
        identifier: String?,
    ): Boolean {
        val sharedPreferences = AndroidVersionUtils.legacyPreferences(context)

        val savedIdentifier = sharedPreferences.getString(KEY_FORCE_FOREGROUND_RESTART_ID, null)
        if (identifier == null || identifier.isBlank()) {
            val editor = sharedPreferences.edit()
            editor.remove(KEY_FORCE_FOREGROUND_RESTART_ID)
            editor.apply()
            return false
        } else if (identifier != savedIdentifier) {
            val editor = sharedPreferences.edit()
            editor.putString(KEY_FORCE_FOREGROUND_RESTART_ID, identifier)
            // commit writes synchronously, so the value is stored before restartApp runs.
            editor.commit()
            return true
        }
        return false
    }

    private const val KEY_FORCE_FOREGROUND_RESTART_ID = "force_foreground_restart_id"
}
