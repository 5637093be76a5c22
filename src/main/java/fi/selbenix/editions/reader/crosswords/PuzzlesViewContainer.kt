package fi.selbenix.editions.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup

/**
 * Holds the puzzle views of a page over the page image. Laying it out lays out the puzzles; a tap
 * that no puzzle takes clears the focus.
 */
@SuppressLint("ViewConstructor")
class PuzzlesViewContainer(
    context: Context,
    private val onLayout: () -> Unit,
    private val onClearFocus: () -> Unit,
) : ViewGroup(context) {
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        onLayout()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            onClearFocus()
        }
        return event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP
    }
}
