/*
 * Persists the review prompt's counters in SharedPreferences: recent app launch dates and the last
 * prompt date as Gson JSON, and a count of issues read. Each write reads the stored value, changes
 * it and saves it back; the getters read storage on every call, with empty defaults.
 */
package fi.selbenix.maggio.library.reviews

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.Date

class ReviewPromptTracker(
    private val maxAppLaunchesToKeep: Int,
    private var sharedPreferences: SharedPreferences,
) {

    /**
     * The same instance writes and reads the dates, so both use this date format.
     */
    private val gson =
        GsonBuilder().setDateFormat("EEE, d MMM y HH:mm:ss zzz").create()

    fun onAppLaunch() {
        val appLaunches = appLaunches
            .toMutableList()
            .apply { add(Date()) }
            .let { if (it.size > maxAppLaunchesToKeep) it.subList((it.size - maxAppLaunchesToKeep), it.size) else it }
        sharedPreferences.edit {
            putString(
                APP_LAUNCHES_PREFS_KEY,
                gson.toJson(appLaunches),
            )
        }
    }

    /** Counts an edition issue the reader started reading, for the prompt's issues-read threshold. */
    fun onIssueRead() {
        sharedPreferences.edit { putInt(ISSUES_READ_PREFS_KEY, issuesRead + 1) }
    }

    fun onPromptRequested() {
        sharedPreferences.edit {
            putString(
                LAST_PROMPT_DATE_PREFS_KEY,
                gson.toJson(Date()),
            )
        }
    }

    val lastPromptDate: Date?
        get() {
            // Null until a prompt has been recorded.
            val jsonValue: String = sharedPreferences.getString(LAST_PROMPT_DATE_PREFS_KEY, null)
                ?: return null
            val type = object : TypeToken<Date>() {}.type
            return gson.fromJson(jsonValue, type)
        }

    val appLaunches: List<Date>
        get() {
            val type = object : TypeToken<List<Date>>() {}.type

            // A missing key reads as an empty list.
            val jsonValue: String =
                sharedPreferences.getString(APP_LAUNCHES_PREFS_KEY, "[]") ?: "[]"
            return gson.fromJson(jsonValue, type)
        }

    val issuesRead: Int
        get() = sharedPreferences.getInt(ISSUES_READ_PREFS_KEY, 0)

    companion object {
        private const val LAST_PROMPT_DATE_PREFS_KEY = "richie.review_prompt.last_prompt_date_2"
        private const val ISSUES_READ_PREFS_KEY = "richie.review_prompt.issues_read"
        private const val APP_LAUNCHES_PREFS_KEY = "richie.review_prompt.app_launches_2"
    }
}
