/*
 * A single-box crossword text field that reports two keyboard actions to its listener. It wraps
 * the input connection that the editor creates, so key events sent through it can be checked after
 * the normal handling. Delete on a box that was already empty asks the listener to go back, and
 * tab asks it to switch orientation.
 */
package fi.selbenix.editions.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper

import androidx.appcompat.widget.AppCompatEditText

@SuppressLint("ViewConstructor")
class PuzzleBoxTextView(context: Context, private val listener: PuzzleBoxTextViewListener): AppCompatEditText(context, null, 0) {
    interface PuzzleBoxTextViewListener {
        fun goBack()
        fun switchOrientation()
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): android.view.inputmethod.InputConnection {
        val connection = super.onCreateInputConnection(outAttrs)
        return InputConnection(connection!!, true)
    }

    inner class InputConnection(target: android.view.inputmethod.InputConnection, mutable: Boolean): InputConnectionWrapper(target, mutable) {
        override fun sendKeyEvent(event: KeyEvent): Boolean {
            // Emptiness is read before the key is applied, so deleting the last character stays in
            // this box. Only a later delete on the empty box calls goBack, and it is posted to run
            // after the current event.
            val isEmpty = text.toString().isEmpty()

            val result = super.sendKeyEvent(event)
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DEL -> {
                        post {
                            if (isEmpty) {
                                listener.goBack()
                            }
                        }
                    }
                    KeyEvent.KEYCODE_TAB -> {
                        listener.switchOrientation()
                    }
                }
            }
            return result
        }
    }
}
