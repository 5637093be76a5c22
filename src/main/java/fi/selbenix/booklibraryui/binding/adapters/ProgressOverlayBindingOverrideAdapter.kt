package fi.selbenix.booklibraryui.binding.adapters

import android.view.View
import android.widget.TextView

/** The views of a cover's reading-progress overlay. */
interface ProgressOverlayBindingOverrideAdapter {
    val root: View
    val booklibraryuiProgressOverlayText: TextView
}
