/*
 * Binds a list of TocEntryViewModel rows to recycled list-item views, colouring text, background
 * and icon by row type and enabling only selectable rows. setViewItems supplies the rows and
 * updateProgress supplies the latest playback state and its entry; each call triggers
 * notifyDataSetChanged, so getView rebinds. While binding the selected row that matches the
 * progress entry, getView shows a progress bar and starts one shared ValueAnimator that runs the
 * bar to its end in real time while playback is in the playing state.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.animation.ValueAnimator
import android.graphics.Color
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.BaseAdapter

import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.AudiobooksTocEntryBinding

class TocViewAdapter(private val layoutInflater: LayoutInflater) : BaseAdapter() {

    /**
     * Null until setViewItems is called; getCount then reports zero and isEnabled false.
     */
    private var viewItems: List<TocEntryViewModel>? = null
    private val colorProvider = ColorProvider

    /**
     * Held as a pair: updateProgress sets both or clears both, so either being null hides every
     * progress bar.
     */
    private var latestProgressState: PlaybackStateCompat? = null
    private var latestProgressEntry: TocEntry? = null

    /**
     * One animator for the whole adapter; each start cancels the previous one, so at most one
     * row's bar animates.
     */
    private var progressAnimator: ValueAnimator? = null

    override fun getCount(): Int {
        return viewItems?.size ?: 0
    }

    override fun getItem(position: Int): Any {
        return viewItems!![position]!!
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: TocEntryViewHolder
        // New views get a holder in their tag; recycled ones reuse it, so convertView must come
        // from this adapter.
        if (convertView == null) {
            val binding = AudiobooksTocEntryBinding.inflate(layoutInflater, parent, false)
            view = binding.root
            holder = TocEntryViewHolder(
                view = binding.root,
                title = binding.audiobooksTocEntryTitleLabel,
                duration = binding.audiobooksTocEntryDurationLabel,
                icon = binding.audiobooksTocEntryIcon,
                progressBar = binding.audiobooksTocEntryProgressBar,
                divider = binding.audiobooksTocEntryDivider,
                progressBarContainer = binding.audiobooksTocEntryProgressBarContainer,
            )
            view.tag = holder
        } else {
            holder = convertView.tag as TocEntryViewHolder
            view = convertView
        }
        val viewModel = viewItems?.get(position)
        if (viewModel != null) {
            // Each branch sets colours; the icon, progress bar, title and duration are set
            // afterwards for all types.
            when (viewModel.type) {
                TocEntryViewModel.Type.SELECTED -> {
                    val color = getColorSelected()
                    holder.title.setTextColor(color)
                    holder.duration.setTextColor(color)
                    holder.view.setBackgroundColor(colorProvider.playerTocEntrySelectedBackgroundColor)
                }
                TocEntryViewModel.Type.NOT_PLAYABLE -> {
                    val color = getColorNotPlayable()
                    holder.title.setTextColor(color)
                    holder.duration.setTextColor(color)
                    holder.view.setBackgroundColor(Color.TRANSPARENT)
                }
                TocEntryViewModel.Type.UNSELECTED -> {
                    val color = getColorUnselected()
                    holder.title.setTextColor(color)
                    holder.duration.setTextColor(color)
                    holder.view.setBackgroundColor(Color.TRANSPARENT)
                }
                TocEntryViewModel.Type.TOTAL_DURATION -> {
                    val color = getColorUnselected()
                    holder.duration.setTextColor(color)
                    holder.view.setBackgroundColor(Color.TRANSPARENT)
                }
            }
            setIcon(holder, viewModel.type)
            updateProgressBarIfNeeded(viewModel, holder)

            holder.title.text = viewModel.title
            // Show/hide duration.
            if (viewModel.duration != null) {
                holder.duration.text = viewModel.duration
                holder.duration.visibility = View.VISIBLE
            } else {
                holder.duration.visibility = View.GONE
            }
        }
        return view
    }

    private fun setIcon(holder: TocEntryViewHolder, type: TocEntryViewModel.Type) {
        val icon = when (type) {
            TocEntryViewModel.Type.SELECTED -> R.drawable.audiobooks_player_toc_entry_ic_selected
            TocEntryViewModel.Type.NOT_PLAYABLE -> R.drawable.audiobooks_player_toc_entry_ic_not_playable
            TocEntryViewModel.Type.UNSELECTED -> R.drawable.audiobooks_player_toc_entry_ic_unselected
            TocEntryViewModel.Type.TOTAL_DURATION -> null
        }
        if (icon != null) {
            holder.icon.visibility = View.VISIBLE
            holder.icon.setImageResource(icon)
        } else {
            holder.icon.visibility = View.GONE
        }

    }

    private fun updateProgressBarIfNeeded(viewModel: TocEntryViewModel, holder: TocEntryViewHolder) {
        // Shown only for the selected row whose entry equals the last progress entry, and only
        // when a playback state is stored.
        val shouldDisplayProgressBar = viewModel.type == TocEntryViewModel.Type.SELECTED && viewModel.tocEntry == latestProgressEntry && latestProgressState != null
        if (!shouldDisplayProgressBar) {
            holder.progressBarContainer.visibility = View.GONE
            holder.divider.visibility = View.VISIBLE
            return
        }
        holder.progressBarContainer.visibility = View.VISIBLE
        holder.divider.visibility = View.GONE
        // Entry duration is in seconds and PlaybackStateCompat positions in milliseconds, so the
        // max is scaled by 1000: 120 s gives 120000, and a 30000 ms position fills a quarter.
        holder.progressBar.max = (latestProgressEntry?.duration ?: 0) * 1000
        holder.progressBar.progress = latestProgressState?.position?.toInt() ?: 0
        animateProgress(holder, latestProgressState?.position?.toInt() ?: 0)
    }

    private fun getColorSelected(): Int {
        return colorProvider.playerTocEntrySelectedColor
    }

    private fun getColorNotPlayable(): Int {
        return colorProvider.playerTocEntryNotPlayableColor
    }

    private fun getColorUnselected(): Int {
        return colorProvider.playerTocEntryUnselectedColor
    }

    /**
     * Only SELECTED and UNSELECTED rows accept clicks; NOT_PLAYABLE and TOTAL_DURATION rows, and
     * an adapter without items, do not.
     */
    override fun isEnabled(position: Int): Boolean {
        return viewItems?.get(position)?.isClickable ?: false
    }

    fun setViewItems(viewItems: List<TocEntryViewModel>?) {
        this.viewItems = viewItems
        notifyDataSetChanged()
    }

    /**
     * A missing state or entry clears both, which hides the progress bar on the next rebind.
     */
    fun updateProgress(latestProgressState: PlaybackStateCompat?, latestProgressEntry: TocEntry?) {
        if (latestProgressState == null || latestProgressEntry == null) {
            this.latestProgressState = null
            this.latestProgressEntry = null
        } else {
            this.latestProgressState = latestProgressState
            this.latestProgressEntry = latestProgressEntry
        }
        notifyDataSetChanged()
    }

    private fun animateProgress(holder: TocEntryViewHolder, initialPosition: Int) {
        // Stops any animation started by an earlier bind before a new one is set up.
        progressAnimator?.cancel()
        progressAnimator = null

        // Remaining time in milliseconds, scaled by the playback speed.
        val duration = (holder.progressBar.max - initialPosition) / (latestProgressState?.playbackSpeed ?: 1f)
        // Example: max 120000, position 30000, speed 2 gives 45000 ms; nothing left to play means
        // no animation.
        if (duration <= 0f) return
        // A paused or stopped state leaves the bar at its static position.
        if (latestProgressState == null || latestProgressState?.state != PlaybackStateCompat.STATE_PLAYING) return
        progressAnimator = ValueAnimator
            .ofInt(initialPosition, holder.progressBar.max)
            .setDuration(duration.toLong())
        progressAnimator?.interpolator = LinearInterpolator()
        // Writes into the holder captured at start, advancing linearly from the stored position to
        // the max.
        progressAnimator?.addUpdateListener {
            holder.progressBar.progress = (it.animatedValue ?: 0) as Int
        }
        progressAnimator?.start()
    }
}
