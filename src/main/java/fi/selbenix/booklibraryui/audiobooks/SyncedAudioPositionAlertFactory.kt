/*
 * Builds an Android alert that asks whether to jump to a synced audiobook position or stay at the
 * saved one, and returns the answer as an RxJava Single. Both positions are formatted by one
 * formatter built from the pair, so both times share one style. The Activity overload reads
 * separators and suffixes from string resources and delegates to the string-based overload. The
 * positive button passes prompt.synced to fulfill and the negative button passes prompt.saved;
 * cancelling the dialog or failing to show it goes to reject.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.Activity
import android.app.AlertDialog

import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Log
import fi.selbenix.common.rx.Singles
import io.reactivex.Single

import kotlin.math.abs

object SyncedAudioPositionAlertFactory {

    /**
     * Takes both positions in milliseconds. If they lie within five minutes of each other, the
     * formatter uses the minutes separator and passes true in the closeEnough slot; otherwise it
     * uses the minutes suffix and false. For example, 600_000 and 900_000 differ by exactly
     * 300_000, so closeEnough is true, but 900_001 would make it false.
     */
    internal fun formatterForPositions(
        savedElapsed: Long,
        syncedElapsed: Long,
        hoursSeparator: String,
        minutesSeparator: String,
        minutesSuffix: String,
        secondsSuffix: String
    ): (Int) -> String {
        // Five minutes in milliseconds: 1_000 * 60 * 5 = 300_000.
        val closeEnoughInMilliseconds = 1_000 * 60 * 5
        val closeEnough = abs(savedElapsed - syncedElapsed) <= closeEnoughInMilliseconds

        return { DurationFormatter.formatSeconds(
            it,
            hoursSeparator,
            if (closeEnough) minutesSeparator else minutesSuffix,
            false,
            secondsSuffix,
            closeEnough,
            false
        )}
    }

    internal fun formatterForPositions(
        savedElapsed: Long,
        syncedElapsed: Long,
        activity: Activity
    ): (Int) -> String {
        val hoursSeparator =
            activity.getString(R.string.audiobooks_position_choice_time_format_hours_separator)
        val minutesSeparator =
            activity.getString(R.string.audiobooks_position_choice_time_format_minutes_separator)
        val minuteSuffix =
            activity.getString(R.string.audiobooks_position_choice_time_format_minutes_suffix)
        val secondSuffix =
            activity.getString(R.string.audiobooks_position_choice_time_format_seconds_suffix)

        return formatterForPositions(
            savedElapsed,
            syncedElapsed,
            hoursSeparator,
            minutesSeparator,
            minuteSuffix,
            secondSuffix
        )
    }

    fun alertForPositionChoice(
        prompt: PositionChoicePrompt,
        activity: Activity
    ): Single<Position> {
        val formatter = formatterForPositions(prompt.savedElapsed, prompt.syncedElapsed, activity)
        // Integer division drops the sub-second part, so 125_999 ms is shown as 125 seconds.
        val saved = formatter((prompt.savedElapsed / 1_000L).toInt())
        val synced = formatter((prompt.syncedElapsed / 1_000L).toInt())

        return Singles.fromClosure { fulfill, reject ->
            try {
                AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.audiobooks_position_choice_audio_title))
                    .setMessage(
                        activity.getString(
                            R.string.audiobooks_position_choice_audio_message,
                            saved,
                            synced
                        )
                    )
                    .setPositiveButton(
                        activity.getString(
                            R.string.audiobooks_position_choice_buttons_jump
                        )
                    ) { _, _ ->
                        fulfill(prompt.synced)
                    }
                    .setNegativeButton(
                        activity.getString(
                            R.string.audiobooks_position_choice_buttons_stay
                        )
                    ) { _, _ ->
                        fulfill(prompt.saved)
                    }
                    .setOnCancelListener {
                        // A dismissal without a button press ends in the shared
                        // CloseAlertException rather than a position.
                        reject(CloseAlertException)
                    }
                    .create().show()
            } catch (e: Exception) {
                // Errors from building or showing the dialog are logged and then passed to reject.
                Log.warn("Error showing alert: $e")
                reject(e)
            }
        }
    }

    /**
     * A singleton, so every cancellation rejects with this same instance.
     */
    object CloseAlertException : Exception()
}
