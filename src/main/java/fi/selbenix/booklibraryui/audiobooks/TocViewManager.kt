/*
 * Runs the table-of-contents drawer in the audiobook player. It feeds view models built from the
 * current Toc into a TocViewAdapter and rebuilds them whenever the toc or the selected entry
 * changes. A click on a clickable row goes to the listener, then that entry is selected and the
 * drawer closes. Swiping is locked closed until the drawer has been opened, and unlocked only
 * while it stays open. A colour-update subscription held in disposeBag redraws the rows, and
 * onDestroy must be called to dispose it.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.ActivityAudiobookPlayerBinding
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.disposables.CompositeDisposable

/**
 * Manages UI operations related to [Toc].
 */
internal class TocViewManager(
    private val binding: ActivityAudiobookPlayerBinding,
    listener: (TocEntry) -> Unit,
) {
    private val tocDrawer = binding.audiobooksTocDrawer
    private val drawerLayout = binding.audiobooksDrawerLayout
    private val tocView = binding.audiobooksTocView
    private val tocHeader = binding.audiobooksTocHeader
    private val tocHeaderProgress = binding.audiobooksTocHeaderProgress
    private val tocHeaderRemaining = binding.audiobooksTocHeaderRemaining
    private val adapter = TocViewAdapter(LayoutInflater.from(tocView.context))

    private val disposeBag = CompositeDisposable()
    /**
     * updateView reads both toc and selectedEntry, so assigning either field alone does not
     * refresh the list; setToc and selectEntry both call updateView for that reason.
     */
    private var toc: Toc? = null
    private var selectedEntry: TocEntry? = null

    /**
     * Unlocking only while the drawer is open lets the user swipe it shut, while
     * LOCK_MODE_LOCKED_CLOSED keeps an edge swipe from opening it, so opening happens only through
     * openDrawer.
     */
    private val drawerListener = object : DrawerLayout.DrawerListener {
        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        }

        override fun onDrawerOpened(drawerView: View) {
            setAllowSwipe(true)
        }

        override fun onDrawerClosed(drawerView: View) {
            setAllowSwipe(false)
        }

        override fun onDrawerStateChanged(newState: Int) {
        }
    }

    fun setToc(toc: Toc) {
        this.toc = toc
        updateView()
    }

    fun updateProgress(state: PlaybackStateCompat?, entry: TocEntry?) {
        adapter.updateProgress(state, entry)
    }

    fun isDrawerOpen(): Boolean {
        return drawerLayout.isDrawerOpen(tocDrawer)
    }

    fun openDrawer(scrollTo: TocEntry?) {
        // The entry is selected only if some adapter row matches it by isSameEntry; with no match
        // the previous selection and scroll position stay as they were, while a null argument
        // clears the selection and scrolls to row 0.
        if (scrollTo != null) {
            // See if we need to select the current entry or not
            for (i in 0 until adapter.count) {
                if (scrollTo.isSameEntry((adapter.getItem(i) as TocEntryViewModel).tocEntry)) {
                    selectEntry(scrollTo)
                    break
                }
            }
        } else {
            selectEntry(null)
        }

        if (!drawerLayout.isDrawerOpen(tocDrawer)) {
            drawerLayout.openDrawer(tocDrawer)
        }
    }

    fun closeDrawer() {
        if (drawerLayout.isDrawerOpen(tocDrawer)) {
            drawerLayout.closeDrawer(tocDrawer)
        }
    }

    /**
     * Both values are in seconds. The remaining label formats duration with the hour and minute
     * separators from string resources and drops seconds.
     */
    fun updateProgressHeader(progress: Int, duration: Int) {
        tocHeaderProgress.text = DurationFormatter.formatSeconds(progress)
        tocHeaderRemaining.text = run {
            val context = tocDrawer.context
            context.getString(
                R.string.audiobooksTotalTimeRemaining,
                DurationFormatter.formatSeconds(
                    duration,
                    context.getString(R.string.audiobooksTotalTimeRemainingHoursSeparator),
                    context.getString(R.string.audiobooksTotalTimeRemainingMinutesSeparator),
                    includeSeconds = false,
                ),
            )
        }
    }

    init {
        tocView.adapter = adapter
        tocView.setOnItemClickListener { _, _, position, _ ->
            val entry = adapter.getItem(position) as TocEntryViewModel

            if (entry.isClickable) {
                // The clicked row position indexes toc.entries directly, which matches because
                // updateView maps entries to rows one to one in order; a position beyond the
                // entries is ignored by getOrNull.
                toc?.entries?.getOrNull(position)?.let {
                    listener.invoke(it)
                    selectEntry(it)
                    closeDrawer()
                }
            }
        }
        drawerLayout.addDrawerListener(drawerListener)
        // Starting locked stops the drawer from being swiped open before any code has opened it.
        setAllowSwipe(false)
        tocHeader.isVisible = true
        ColorProvider.colorsUpdated
            .subscribeBy { adapter.notifyDataSetChanged() }
            .disposeIn(disposeBag)
    }

    fun onDestroy() {
        disposeBag.dispose()
    }

    private fun updateView() {
        val entries = toc?.entries?.mapIndexed { index, entry ->
            TocEntryViewModel.fromTocEntry(
                drawerLayout.context,
                entry,
                index,
                entry.isSameEntry(selectedEntry),
                toc?.info?.isMusic() == true
            )
        }
        val items = entries?.toMutableList()
        adapter.setViewItems(items)
    }

    fun selectEntry(entry: TocEntry?) {
        this.selectedEntry = entry
        updateView()
        // Scrolls the list to the entry's index, or to the top when the entry is null.
        tocView.setSelection(entry?.index ?: 0)
    }

    private fun setAllowSwipe(allow: Boolean) {
        val lockMode = if (allow) {
            DrawerLayout.LOCK_MODE_UNLOCKED
        } else {
            DrawerLayout.LOCK_MODE_LOCKED_CLOSED
        }
        drawerLayout.run { setDrawerLockMode(lockMode) }
    }
}
