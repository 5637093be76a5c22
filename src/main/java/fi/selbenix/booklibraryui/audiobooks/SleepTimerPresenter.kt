/*
 * Shows a bottom sheet of sleep timer choices and reflects the current timer on the player's sleep
 * timer button. openSleepTimerDialog builds the sheet, and a tapped row goes through selectItem.
 * selectItem converts minutes to milliseconds, hands them to the selection callback and closes the
 * sheet. updateSleepTimer is the inbound path: it stores the remaining time, relabels the button
 * and recolors it, so updateColors depends on the value stored there.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetDialog
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.ActivityAudiobookPlayerBinding
import fi.selbenix.booklibraryui.databinding.AudiobooksSheetListItemBinding
import fi.selbenix.booklibraryui.databinding.EmptySheetLayoutBinding
import fi.selbenix.common.Log

internal class SleepTimerPresenter(private val layoutInflater: LayoutInflater, private val binding: ActivityAudiobookPlayerBinding, private val selection: (Long?) -> Unit) {
    private val colorProvider: ColorProvider = ColorProvider
    private val sleepTimerButton: Button = binding.audiobooksSleepTimerIconButton
    /**
     * Offered choices in minutes, listed in this order below the cancel row.
     */
    private val durations: List<Int> = listOf(5, 10, 15, 30, 60)
    /**
     * Null means no timer is running, and this drives both the button label and its color.
     */
    private var lastKnownTimeRemaining: Long? = null

    @SuppressLint("InflateParams")
    fun openSleepTimerDialog(context: Context) {
        // A context that is not an Activity counts as not finishing, so the sheet is still shown.
        val isActivityFinishing = (context as? Activity)?.isFinishing ?: false
        if (!isActivityFinishing) {
            val dialog = BottomSheetDialog(context)

            val container = EmptySheetLayoutBinding.inflate(layoutInflater).root as ViewGroup

            val cancelBinding = AudiobooksSheetListItemBinding.inflate(layoutInflater, null, false)
            cancelBinding.sheetListItemText.text = context.getString(R.string.audiobooksSleepTimerCancel)
            // The cancel row reports null instead of a duration.
            cancelBinding.sheetListItem.setOnClickListener {
                selectItem(dialog, null)
            }
            container.addView(cancelBinding.root)
            for (duration in durations) {
                val sleepTimerItemBinding = AudiobooksSheetListItemBinding.inflate(layoutInflater, null, false)
                sleepTimerItemBinding.sheetListItemText.text =
                    context.getString(R.string.audiobooksSleepTimerDuration, duration)
                sleepTimerItemBinding.sheetListItem.setOnClickListener {
                    selectItem(dialog, duration)
                }
                container.addView(sleepTimerItemBinding.root)
            }

            dialog.setContentView(container)
            // A failure while showing is logged rather than thrown.
            try {
                dialog.show()
            } catch (exception: Exception) {
                Log.error(exception)
            }
        }
    }

    fun updateColors() {
        if (lastKnownTimeRemaining != null) {
            sleepTimerButton.setTextColor(colorProvider.playerSleepTimerOnColor.toInt())
        } else {
            sleepTimerButton.setTextColor(colorProvider.playerSleepTimerOffColor.toInt())
        }
    }

    fun updateSleepTimer(timeRemaining: Long?) {
        val context = sleepTimerButton.context
        lastKnownTimeRemaining = timeRemaining
        if (timeRemaining == null) {
            sleepTimerButton.text = context.getString(R.string.audiobooksOff)
        } else {
            // Milliseconds are truncated to whole seconds; for example, 90500 becomes 90.
            sleepTimerButton.text = DurationFormatter.formatSeconds((timeRemaining / 1000).toInt())
        }
        updateColors()
    }

    private fun selectItem(dialog: BottomSheetDialog, minutes: Int?) {
        if (minutes != null) {
            // The 60L makes the product a Long; for example, 15 minutes gives 900000 ms.
            selection(minutes * 60L * 1000)
        } else {
            selection(null)
        }
        // The sheet is dismissed after the callback, so it closes whichever row was tapped.
        dialog.dismiss()
    }
}
