/*
 * Names every view the audiobook player screen uses, so a host can back the screen with its own
 * layout. The views run from the drawer layout and cover images through the track and time labels,
 * seek bar and playback buttons to the table-of-contents drawer. Each property is typed by the
 * widget class the screen works with, so an implementation must supply a view of that class for
 * every one. root is the top of the hierarchy.
 */
package fi.selbenix.booklibraryui.binding.adapters

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout

/**
 * The views of the audiobook player screen; a host may give its own layout through this.
 */
interface AudiobookPlayerActivityOverrideAdapter {
    val root: View
    val audiobooksDrawerLayout: DrawerLayout
    val audiobooksBlurredCover: ImageView
    val audiobooksCoverGradient: FrameLayout
    val audiobooksTocButton: ImageButton
    val audiobooksCloseButton: ImageButton
    val audiobooksCoverImage: ImageView
    val audiobooksNoConnectionContainer: LinearLayout
    val audiobooksNoConnectionLabel: TextView
    val audiobooksAuthorLabel: TextView
    val audiobooksBookTitleLabel: TextView
    val audiobooksTrackTitleLabel: TextView
    val audiobooksSeekBarTotalTimeRemainingLabel: TextView
    val audiobooksPositionSeekBar: SeekBar
    val audiobooksSeekBarPositionLabel: TextView
    val audiobooksSeekBarRemainingLabel: TextView
    val audiobooksSpeedButton: Button
    val audiobooksRewindButton: ImageButton
    val audiobooksPlayPauseButton: ImageButton
    val audiobooksForwardButton: ImageButton
    val audiobooksSleepTimerIconButton: Button
    /**
     * The last five name the table-of-contents drawer: its panel, its header, the header's
     * progress and remaining labels, and the list of entries.
     */
    val audiobooksTocDrawer: LinearLayout
    val audiobooksTocHeader: FrameLayout
    val audiobooksTocHeaderProgress: TextView
    val audiobooksTocHeaderRemaining: TextView
    val audiobooksTocView: ListView
}
