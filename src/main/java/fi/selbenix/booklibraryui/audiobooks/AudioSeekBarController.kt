/*
 * Keeps an Android SeekBar and three time labels in step with media playback state. Each
 * playbackStateChanged call cancels the running animator, sets the bar's range and position in
 * milliseconds, and, while playing, starts a linear ValueAnimator toward the end whose length is
 * scaled by playback speed. Each animation frame writes the bar's progress and refreshes the
 * labels. A user drag sets isTracking, which makes the animator cancel itself on its next frame;
 * releasing the bar reports the chosen position through SeekListener. updateLabels caches the last
 * shown values so text changes only when a whole second changes.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat
import android.view.animation.LinearInterpolator
import android.widget.SeekBar
import android.widget.TextView
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Log

class AudioSeekBarController(
    private val seekBar: SeekBar,
    private val listener: SeekListener,
    private val totalProgressListener: TotalProgressListener,
    private val positionLabel: TextView,
    private val remainingLabel: TextView,
    private val totalRemainingLabel: TextView
) {

    interface SeekListener {
        fun onSeek(position: Int)
    }

    interface TotalProgressListener {
        fun onUpdate(elapsed: Int, remaining: Int)
    }

    /**
     * Replaced on every state change and left null when playback is not running.
     */
    private var progressAnimator: ValueAnimator? = null
    /**
     * True only between touch start and touch stop on the bar.
     */
    private var isTracking = false
    /**
     * Last whole second drawn; -1 forces the next updateLabels to redraw.
     */
    private var cachedPosition: Int = -1
    private var cachedTotalRemainingDuration: Int = -1
    private var progress: Int = 0
    private var duration: Int = 0
    /**
     * Both values are seconds, since they are combined with positionSeconds; they stay -1 until
     * the first state change.
     */
    private var previousTocEntriesDuration: Int = -1
    private var remainingTocEntriesDuration: Int = -1
    private var lastState: PlaybackStateCompat? = null

    private val seekBarChangedListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            updateLabels()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            isTracking = true
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // Reports the bar's progress in the same milliseconds unit as its max, which is the
            // track duration.
            listener.onSeek(this@AudioSeekBarController.seekBar.progress)
            isTracking = false
        }
    }

    init {
        seekBar.setOnSeekBarChangeListener(seekBarChangedListener)
    }

    /**
     * After a cancel here, nothing restarts the animator until the next playbackStateChanged call.
     */
    private fun onAnimationUpdate(animation: ValueAnimator?) {
        if (isTracking) {
            animation?.cancel()
        } else {
            val value = (animation?.animatedValue ?: 0) as Int
            seekBar.progress = value
            updateLabels()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateLabels() {
        // Integer division truncates, so 61999 ms shows as 61 s.
        val positionSeconds = seekBar.progress / 1000
        val durationSeconds = seekBar.max / 1000

        if (positionSeconds != cachedPosition) {
            val context: Context = remainingLabel.context
            positionLabel.text = DurationFormatter.formatSeconds(positionSeconds)
            remainingLabel.text = if (durationSeconds > 0) {
                "-${DurationFormatter.formatSeconds(durationSeconds - positionSeconds)}"
            } else {
                context.getString(R.string.audiobooks_unknown_duration)
            }
            cachedPosition = positionSeconds
        }

        // A non-positive total skips this label. Example: remaining 3600 s at position 61 s shows
        // 3539 s, and the listener receives previous plus 61 as elapsed.
        if (remainingTocEntriesDuration > 0) {
            val remainingDuration =
                remainingTocEntriesDuration - positionSeconds
            if (remainingDuration != cachedTotalRemainingDuration) {
                val context: Context = totalRemainingLabel.context
                totalRemainingLabel.text = context.getString(
                    R.string.audiobooksTotalTimeRemaining,
                    DurationFormatter.formatSeconds(
                        remainingDuration,
                        context.getString(R.string.audiobooksTotalTimeRemainingHoursSeparator),
                        context.getString(R.string.audiobooksTotalTimeRemainingMinutesSeparator)
                    )
                )
                cachedTotalRemainingDuration = remainingDuration
                totalProgressListener.onUpdate(
                    previousTocEntriesDuration + positionSeconds,
                    remainingDuration
                )
            }
        }

        // Runs on every call, even when both cached values are unchanged.
        totalRemainingLabel.isEnabled = lastState?.state == PlaybackStateCompat.STATE_PLAYING
    }

    @SuppressLint("SwitchIntDef")
    fun playbackStateChanged(
        state: PlaybackStateCompat?,
        duration: Long?,
        previousTocEntriesDuration: Int,
        remainingTocEntriesDuration: Int
    ) {
        // Cancels first so an old animator never keeps writing to the bar alongside the new one.
        progressAnimator?.cancel()
        progressAnimator = null

        progress = (state?.position ?: 0L).toInt()
        this.duration = (duration ?: 0L).toInt()

        // A duration of 1 ms or less leaves the bar's previous max and progress untouched.
        if (progress >= 0 && this.duration > 1) {
            seekBar.max = this.duration
            seekBar.progress = progress
        }

        when (state?.state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                seekBar.isEnabled = true
                // Example: max 100000, progress 40000 and speed 2.0 give 30000 ms of animation; a
                // progress past max makes this negative.
                val animationTime = (seekBar.max - progress).toFloat() / state!!.playbackSpeed
                Log.verbose { "animation time: $animationTime" }
                if (animationTime >= 0) {
                    val animator = ValueAnimator.ofInt(progress, seekBar.max).setDuration(animationTime.toLong())
                    animator.interpolator = LinearInterpolator()
                    animator.addUpdateListener {
                        onAnimationUpdate(it)
                    }
                    animator.start()
                    progressAnimator = animator
                } else {
                    Log.warn { "Duration is negative" }
                }
            }
            // Buffering, connecting and error lock the bar; any other non-null state enables it.
            PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_CONNECTING,
            PlaybackStateCompat.STATE_ERROR ->
                seekBar.isEnabled = false
            else -> seekBar.isEnabled = state?.state != null
        }

        this.previousTocEntriesDuration = previousTocEntriesDuration
        this.remainingTocEntriesDuration = remainingTocEntriesDuration
        lastState = state
        // Resetting the cache forces the position labels to redraw, even within the same second,
        // after new totals arrive.
        cachedPosition = -1
        updateLabels()
    }
}
