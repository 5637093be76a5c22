/*
 * Builds a horizontal row of equal-width toggle buttons from a list of titles and keeps at most
 * one of them checked: none while the selected index is -1 or out of range. A tap checks its
 * button through setSelected and then tells the listener. The stored index is applied again
 * whenever the buttons are rebuilt, so a selection made before the titles arrive still shows.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.ToggleButton

/**
 * A row of buttons of which one is selected at a time.
 */
class MultiToggle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private var selectionListener: ((Int) -> Unit)? = null
    private var selectedIndex = -1

    init {
        orientation = HORIZONTAL
    }

    fun setToggleButtons(titles: List<String>) {
        removeAllViews()
        titles.forEachIndexed { index, title ->
            val button = ToggleButton(context).apply {
                text = title
                textOn = title
                textOff = title
                setOnClickListener {
                    // Clicking a ToggleButton flips its own checked state first, so running
                    // setSelected here keeps an already selected button checked when it is tapped
                    // again; the listener still hears that index a second time.
                    this@MultiToggle.setSelected(index)
                    selectionListener?.invoke(index)
                }
            }
            // Zero width with weight 1 splits the row evenly between the buttons.
            addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        // Applies the last selection to the new buttons; -1 leaves them all unchecked.
        setSelected(selectedIndex)
    }

    fun setSelectionListener(listener: (Int) -> Unit) {
        selectionListener = listener
    }

    fun setSelected(index: Int) {
        selectedIndex = index
        for (child in 0 until childCount) {
            (getChildAt(child) as ToggleButton).isChecked = child == index
        }
    }

    /**
     * Styles only the buttons that exist now, so it has to follow setToggleButtons; buttons built
     * later keep the default look, and setSelectedIndicatorColor behaves the same way.
     */
    fun setTypeFace(typeface: Typeface, size: Float) {
        for (child in 0 until childCount) {
            (getChildAt(child) as ToggleButton).apply {
                this.typeface = typeface
                setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            }
        }
    }

    fun setSelectedIndicatorColor(color: Int) {
        for (child in 0 until childCount) {
            (getChildAt(child) as ToggleButton).backgroundTintList = ColorStateList.valueOf(color)
        }
    }
}
