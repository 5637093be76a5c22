/*
 * Wraps a platform Dialog showing the spinner layout, whose title row is visible only when a title
 * is given. The dialog is built once in the constructor and reused by show and dismiss.
 */
package fi.selbenix.booklibraryui

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import androidx.core.view.isVisible
import fi.selbenix.booklibraryui.databinding.BooklibraryuiSpinnerDialogBinding

class ModalSpinner(
    context: Context,
    title: String? = null,
) {
    private val dialog: Dialog =
        Dialog(context).apply {
            val view = BooklibraryuiSpinnerDialogBinding.inflate(LayoutInflater.from(context))
            if (title != null) {
                view.booklibraryuiModalSpinnerTitle.isVisible = true
                view.booklibraryuiModalSpinnerTitle.text = title
            } else {
                view.booklibraryuiModalSpinnerTitle.isVisible = false
            }
            setContentView(view.root)
            // The user cannot cancel it, so callers must call dismiss themselves.
            setCancelable(false)
        }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
