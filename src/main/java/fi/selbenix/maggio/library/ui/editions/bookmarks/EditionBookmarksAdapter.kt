/*
 * Feeds a grid RecyclerView with one header cell followed by one cell per bookmark, so an adapter
 * position is the bookmark index plus one. The owner pushes data through the bookmarks and
 * selectedBookmarks properties. A new list triggers either a full refresh or per-item removal
 * notifications, while a new selection only toggles the overlay on cells already on screen. Each
 * bookmark cell loads a scaled, cropped cover after layout and, when its image is tapped, emits
 * its bookmark on bookmarkTappedFlow from the given coroutine scope. The adapter keeps the
 * RecyclerView it is attached to so it can reach the visible holders.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.BookmarkCellBinding
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.ui.ImageLoading
import fi.selbenix.maggio.library.util.LocaleContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class EditionBookmarksAdapter(
    private val context: Context,
    private val localeContext: LocaleContext,
    private val scope: CoroutineScope
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), BookmarkTapSource {

    private val layoutInflater = LayoutInflater.from(context)

    /**
     * Created with no replay and no buffer, so emit suspends until every current collector has
     * taken the tap, and a tap made while nobody collects is dropped.
     */
    private val mutableBookmarkTappedFlow = MutableSharedFlow<Bookmark>()
    override val bookmarkTappedFlow: SharedFlow<Bookmark> = mutableBookmarkTappedFlow.asSharedFlow()

    /**
     * Setting a selection does not notify the adapter; it repaints the overlay of visible cells
     * only, and other cells pick up the state when they are bound or reattached.
     */
    var selectedBookmarks: Set<Bookmark> = emptySet()
        set(value) {
            field = value
            updateVisibleCells()
        }

    var bookmarks: List<Bookmark> = emptyList()
        set(value) {
            // The field is replaced before any notification, so the RecyclerView already sees the
            // new item count when it reacts.
            val oldValue = field
            field = value

            if (oldValue != value) {
                // Only a strict shrink in which every new bookmark was already present is reported
                // item by item; growth, equal size or any bookmark not in the old list falls back
                // to a full refresh.
                if (oldValue.size <= value.size || !oldValue.containsAll(value)) {
                    notifyDataSetChanged()
                } else {
                    // Removed bookmarks are mapped to their old indices and notified from the
                    // highest down, so the indices still to be sent stay valid; each index is
                    // shifted by one for the header. For example, old [A, B, C, D] and new [A, C]
                    // give indices 1 and 3, which are notified as positions 4 then 2.
                    oldValue.minus(value.toSet()).map { oldValue.indexOf(it) }.reversed().forEach { notifyItemRemoved(it + 1) }
                }
            }
        }

    /**
     * Set while the adapter is attached and cleared on detach; updateVisibleCells does nothing
     * while it is null.
     */
    private var recyclerView: RecyclerView? = null

    private fun updateVisibleCells() {
        val recyclerView = recyclerView ?: return
        val layoutManager = recyclerView.layoutManager
        // Returns unless the layout manager is a GridLayoutManager, which provides the visible
        // range read below.
        val linearLayoutManager = if (layoutManager is GridLayoutManager) layoutManager else null ?: return
        val firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
        val lastItemPosition = linearLayoutManager.findLastVisibleItemPosition()

        // Holders in the range that are not bookmark cells, such as the header at position 0, are
        // skipped by the safe cast.
        for (position in firstItemPosition..lastItemPosition) {
            (recyclerView.findViewHolderForAdapterPosition(position) as? BookmarkViewHolder)?.let { holder ->
                holder.updateSelectedOverlay(selectedBookmarks.contains(holder.bookmark))
            }
        }
    }

    /**
     * Returns how many items there are in the adapter
     *
     * @return How many items there are, header item included
     */
    override fun getItemCount(): Int {
        return bookmarks.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Position 0 is always the header. The enum ordinal is used as the view type, and
        // onCreateViewHolder maps it back through values().
        val viewType = if (position == 0) {
            EditionBookmarksFragmentViewType.HEADER
        } else {
            EditionBookmarksFragmentViewType.BOOKMARK
        }
        return viewType.ordinal
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BookmarkViewHolder) {
            // Position 0 is the header
            val bookmark = bookmarks[position - 1]
            holder.bind(bookmark, selectedBookmarks.contains(bookmark))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Indexing the enum by ordinal means viewType must come from getItemViewType.
        val parsedViewType = EditionBookmarksFragmentViewType.values()[viewType]
        return when (parsedViewType) {
            EditionBookmarksFragmentViewType.HEADER -> {
                HeaderViewHolder(MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false))
            }
            EditionBookmarksFragmentViewType.BOOKMARK -> {
                BookmarkViewHolder(BookmarkCellBinding.inflate(layoutInflater, parent, false), scope)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Cells returning from the view cache are not rebound, so their overlay is refreshed here.
        (holder as? BookmarkViewHolder)?.let { bookmarkHolder ->
            bookmarkHolder.updateSelectedOverlay(selectedBookmarks.contains(bookmarkHolder.bookmark))
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? BookmarkViewHolder)?.recycle()
        super.onViewRecycled(holder)
    }

    inner class HeaderViewHolder(private val binding: MEditionsSectionHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.mSectionTitle.text = localeContext.getString(R.string.ui_tab_title_bookmarks)
            binding.mSectionIndicator.visibility = View.GONE
        }
    }

    inner class BookmarkViewHolder(
        private val binding: BookmarkCellBinding,
        private val scope: CoroutineScope
    ) : RecyclerView.ViewHolder(binding.root) {

        var bookmark: Bookmark? = null

        private var loadImageJob: Job? = null

        /**
         * Does nothing when the bookmark has no thumbnail URL. The requested size is the cell's
         * current width by 144 dp in pixels, so the cell must already be laid out; bind calls this
         * from a posted runnable.
         */
        private fun configureCover(bookmark: Bookmark) {
            val thumbnailUrl = bookmark.thumbnailUrl?.toString() ?: return

            val size = IntSize(
                binding.root.width,
                Helpers.convertDpToPixels(this@EditionBookmarksAdapter.context, 144f).toInt()
            )
            val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(
                thumbnailUrl,
                size,
                1,
                ScaledImageUrlProvider.ScaledImageMode.CROP
            )
            binding.mImage.apply {
                ImageLoading.loadImageWithPlaceholders(
                    resources,
                    scaledImageUrl,
                    size,
                    this
                )
            }
        }

        fun bind(bookmark: Bookmark, selected: Boolean) {
            this.bookmark = bookmark

            // Posting defers the cover and the name until the view has been through layout, so
            // configureCover reads a measured width.
            binding.root.post {
                configureCover(bookmark)
                binding.mName.text = bookmark.description
                binding.root.requestLayout()
            }

            // Because emit suspends, each tap launches its own coroutine in the adapter's scope to
            // deliver the bookmark to collectors.
            binding.mImage.setOnClickListener {
                scope.launch {
                    mutableBookmarkTappedFlow.emit(bookmark)
                }
            }

            updateSelectedOverlay(selected)
        }

        /**
         * Clearing bookmark makes later overlay refreshes for this holder compare against null
         * until it is bound again. Clearing the bitmap removes the old cover from the reused view.
         */
        fun recycle() {
            bookmark = null
            loadImageJob?.cancel()
            binding.mImage.setImageBitmap(null)
        }

        fun updateSelectedOverlay(selected: Boolean) {
            binding.mSelectedIssueOverlay.visibility = if (selected) View.VISIBLE else View.GONE
        }
    }
}
