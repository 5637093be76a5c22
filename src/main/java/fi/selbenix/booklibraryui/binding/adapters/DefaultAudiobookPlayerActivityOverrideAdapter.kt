/*
 * Gives the default AudiobookPlayerActivityOverrideAdapter by inflating the audiobook player
 * activity's view-binding layout once. Each interface property is then pointed at one view from
 * that binding. All assignments happen during construction, so the exposed views stay fixed for
 * the adapter's lifetime and all come from the single tree under root.
 */
package fi.selbenix.booklibraryui.binding.adapters

import android.view.LayoutInflater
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

import fi.selbenix.booklibraryui.databinding.ActivityAudiobookPlayerBinding

/**
 * Building an instance inflates the layout at once. The caller still has to attach root, for
 * example as the activity's content view, before any of these views appear on screen.
 */
public class DefaultAudiobookPlayerActivityOverrideAdapter(layoutInflater: LayoutInflater) : AudiobookPlayerActivityOverrideAdapter {
    /**
     * Inflated with no parent view. The binding is kept private, so callers reach views only
     * through the interface properties.
     */
    private val binding: ActivityAudiobookPlayerBinding = ActivityAudiobookPlayerBinding.inflate(layoutInflater)

    /**
     * Top of the inflated tree. The other properties all refer to views taken from this same
     * binding, so showing root shows all of them.
     */
    override val root: View = binding.root
    override val audiobooksDrawerLayout: DrawerLayout = binding.audiobooksDrawerLayout
    override val audiobooksBlurredCover: ImageView = binding.audiobooksBlurredCover
    override val audiobooksCoverGradient: FrameLayout = binding.audiobooksCoverGradient
    override val audiobooksTocButton: ImageButton = binding.audiobooksTocButton
    override val audiobooksCloseButton: ImageButton = binding.audiobooksCloseButton
    override val audiobooksCoverImage: ImageView = binding.audiobooksCoverImage
    override val audiobooksNoConnectionContainer: LinearLayout = binding.audiobooksNoConnectionContainer
    override val audiobooksNoConnectionLabel: TextView = binding.audiobooksNoConnectionLabel
    override val audiobooksAuthorLabel: TextView = binding.audiobooksAuthorLabel
    override val audiobooksBookTitleLabel: TextView = binding.audiobooksBookTitleLabel
    override val audiobooksTrackTitleLabel: TextView = binding.audiobooksTrackTitleLabel
    override val audiobooksSeekBarTotalTimeRemainingLabel: TextView = binding.audiobooksSeekBarTotalTimeRemainingLabel
    override val audiobooksPositionSeekBar: SeekBar = binding.audiobooksPositionSeekBar
    override val audiobooksSeekBarPositionLabel: TextView = binding.audiobooksSeekBarPositionLabel
    override val audiobooksSeekBarRemainingLabel: TextView = binding.audiobooksSeekBarRemainingLabel
    override val audiobooksSpeedButton: Button = binding.audiobooksSpeedButton
    override val audiobooksRewindButton: ImageButton = binding.audiobooksRewindButton
    override val audiobooksPlayPauseButton: ImageButton = binding.audiobooksPlayPauseButton
    override val audiobooksForwardButton: ImageButton = binding.audiobooksForwardButton
    override val audiobooksSleepTimerIconButton: Button = binding.audiobooksSleepTimerIconButton
    override val audiobooksTocDrawer: LinearLayout = binding.audiobooksTocDrawer
    override val audiobooksTocHeader: FrameLayout = binding.audiobooksTocHeader
    override val audiobooksTocHeaderProgress: TextView = binding.audiobooksTocHeaderProgress
    override val audiobooksTocHeaderRemaining: TextView = binding.audiobooksTocHeaderRemaining
    override val audiobooksTocView: ListView = binding.audiobooksTocView
}
