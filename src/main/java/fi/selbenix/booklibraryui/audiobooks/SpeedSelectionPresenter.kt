/*
 * Presents a bottom sheet with one row for each PlaybackSpeedProvider.speeds entry, labelled with
 * its stringValue. Tapping a row reports that speed to the selection callback and then closes the
 * sheet. Nothing is shown when the context is an Activity that is finishing. An exception from
 * showing the dialog is logged instead of propagated.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialog
import fi.selbenix.booklibraryui.databinding.AudiobooksSheetListItemBinding
import fi.selbenix.booklibraryui.databinding.EmptySheetLayoutBinding
import fi.selbenix.common.Log

internal class SpeedSelectionPresenter(private val layoutInflater: LayoutInflater, private val selection: (PlaybackSpeed) -> Unit) {
    @SuppressLint("InflateParams")
    fun openSpeedSelectionDialog(context: Context) {
        val isActivityFinishing = (context as? Activity)?.isFinishing ?: false
        if (!isActivityFinishing) {
            val dialog = BottomSheetDialog(context)

            val container = EmptySheetLayoutBinding.inflate(layoutInflater).root as ViewGroup

            // Rows keep the provider's order, and an empty list yields an empty sheet.
            for (speed in PlaybackSpeedProvider.speeds) {
                val viewBinding = AudiobooksSheetListItemBinding.inflate(layoutInflater, null, false)
                viewBinding.sheetListItemText.text = speed.stringValue
                viewBinding.sheetListItem.setOnClickListener {
                    selectSpeed(dialog, speed)
                }
                container.addView(viewBinding.root)
            }

            dialog.setContentView(container)
            try {
                dialog.show()
            } catch (exception: Exception) {
                Log.error(exception)
            }
        }
    }

    private fun selectSpeed(dialog: BottomSheetDialog, speed: PlaybackSpeed) {
        // The callback runs before dismissal, using the speed captured by the row.
        selection(speed)
        dialog.dismiss()
    }
}
