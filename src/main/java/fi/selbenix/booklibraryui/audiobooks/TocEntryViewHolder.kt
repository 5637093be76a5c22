package fi.selbenix.booklibraryui.audiobooks

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

/**
 * The views of one row of the player's track list, kept as the row view's tag.
 */
class TocEntryViewHolder(
    val view: View,
    val title: TextView,
    val duration: TextView,
    val icon: ImageView,
    val progressBar: ProgressBar,
    val divider: View,
    val progressBarContainer: View,
)
