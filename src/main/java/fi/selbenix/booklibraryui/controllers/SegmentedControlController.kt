package fi.selbenix.booklibraryui.controllers

import android.graphics.Typeface
import android.view.View
import android.widget.RadioButton
import fi.selbenix.booklibraryui.binding.FontProvider

/**
 * A controller for a segmented control made of radio buttons
 */
internal class SegmentedControlController(
    private val segments: List<RadioButton>,
    initialCheckedRadioButton: RadioButton,
    onButtonChecked: (RadioButton) -> Unit,
) {
    /**
     * Both fonts must be non-null for setFonts to change any typeface; otherwise the segments keep
     * their current ones.
     */
    private val checkedFont: Typeface?
    private val uncheckedFont: Typeface?

    init {
        checkedFont = FontProvider.getSegmentedControlCheckedFont()
        uncheckedFont = FontProvider.getSegmentedControlUncheckedFont()
        for (radioButton in segments) {
            // Fonts are updated before the callback, so the callback sees the segments already
            // restyled.
            radioButton.setOnClickListener { v: View ->
                setFonts(v)
                onButtonChecked(v as RadioButton)
            }
        }

        // Set default selection
        initialCheckedRadioButton.isChecked = true
        // Setting isChecked in code fires no click listener, so fonts are applied here, and
        // onButtonChecked is never called for the initial selection.
        setFonts(initialCheckedRadioButton)
    }

    /**
     * A convenience method for setting a checked segment to use the checked font and unchecked ones the unchecked font
     *
     * @param checkedView the segment that should use the checked font
     */
    private fun setFonts(checkedView: View) {
        // Every segment is restyled each time, so exactly one segment carries the checked font.
        if (checkedFont != null && uncheckedFont != null && checkedView is RadioButton) {
            for (mSegment in segments) {
                if (mSegment == checkedView) {
                    mSegment.typeface = checkedFont
                } else {
                    mSegment.typeface = uncheckedFont
                }
            }
        }
    }

}
