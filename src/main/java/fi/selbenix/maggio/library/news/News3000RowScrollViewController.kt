/*
 * Lays out one horizontally scrolling row of news tiles. setRowData stores the tile frames and
 * sizes the inner FrameLayout, then reloadItems releases the current views and asks the weakly
 * held delegate for a view per index, placing each at its frame. Views are tracked by index, and
 * every removal hands them back through the delegate's releaseView, so the delegate owns creation
 * and recycling.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import androidx.core.view.updateLayoutParams
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.LayoutSize
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.n3k.setFrame
import java.lang.ref.WeakReference

class News3000RowScrollViewController(
    context: Context
) {
    private var row: List<LayoutRect> = emptyList()
    val scrollView: HorizontalScrollView = HorizontalScrollView(context)

    var rowIndex: Int = 0
        private set

    /**
     * Yields each index of row in order, so reloadItems requests a view for every tile in the row.
     */
    val visibleIndexes: List<Int>
        get() {
            val visibleRect = Rect().also(scrollView::getHitRect)
            return row
                .mapIndexed { index, tileFrame ->
                    index
                }
        }

    /**
     * Views placed in contentView, keyed by tile index; displayItem reuses an entry instead of
     * asking the delegate again.
     */
    private var views: MutableMap<Int, NewsItemView> = mutableMapOf()

    private val contentView: FrameLayout = FrameLayout(context).apply {
        isScrollContainer = true
        clipChildren = false
        clipToPadding = false
    }

    init {
        // contentView is added first because updateLayoutParams casts the existing layoutParams,
        // which addView assigns; width stays 0 until setContentSize runs.
        scrollView.addView(contentView)

        scrollView.isHorizontalScrollBarEnabled = false
        contentView.updateLayoutParams {
            height = FrameLayout.LayoutParams.MATCH_PARENT
            width = 0
        }
    }

    /**
     * Held weakly, so the controller does not keep its delegate alive; once it is cleared,
     * reloadItems places no views and uses a transparent background.
     */
    var delegate: WeakReference<News3000RowScrollViewControllerDelegate>? = null

    fun removeFromParent() {
        (scrollView.parent as? ViewGroup)?.removeView(scrollView)
    }

    fun prepareForReuse() {
        removeAllViews()
    }

    fun reloadItems() {
        removeAllViews()

        contentView.setBackgroundColor(
            delegate?.get()?.scrollableBackground(this) ?: Color.TRANSPARENT
        )

        visibleIndexes.forEach(::displayItem)
    }

    fun setRowData(rects: List<LayoutRect>, rowIndex: Int) {
        this.row = News3000ListControllerKt.normalizeYOrigin(rects)
        val changedRow = rowIndex != this.rowIndex
        this.rowIndex = rowIndex

        // Content width is the size of all frames folded with LayoutRect.zero through union, plus
        // the first frame's x; an empty row adds nothing.
        setContentSize(row.fold(LayoutRect.zero, LayoutRect::union).size.apply { width += row.firstOrNull()?.x ?: 0.0 })

        // Scroll resets only when the row index changes, so refreshing the same row keeps its
        // offset; a first call with index 0 does not reset.
        if (changedRow) {
            scrollView.scrollTo(0, 0)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setScrollingEnabled(enabled: Boolean) {
        if (enabled) {
            scrollView.setOnTouchListener(null)
        } else {
            scrollView.setOnTouchListener(ScrollPreventingOnTouchListener())
        }
    }

    private fun displayItem(index: Int) {
        // An index already shown keeps its stored view; a null delegate or null view leaves the
        // slot empty and unrecorded.
        views.getOrElse(index) {
            delegate?.get()?.viewAt(index, this)
                ?.apply { setFrame(row[index]) }
                ?.also {
                    views[index] = it

                    contentView.addView(it)
                }
        }
    }

    private fun removeAllViews() {
        // The map is copied and cleared before releasing, so it is already empty while releaseView
        // callbacks run.
        removeViews(views.values.toList().also { views.clear() })
    }

    private fun removeViews(views: Collection<NewsItemView>) {
        // Each view is reset and detached before it is handed back to the delegate.
        views.forEach {
            it.prepareForReuse()

            it.removeFromParent()

            delegate?.get()?.releaseView(it, this)
        }
    }

    private fun setContentSize(size: LayoutSize) {
        contentView.updateLayoutParams<FrameLayout.LayoutParams> {
            height = FrameLayout.LayoutParams.MATCH_PARENT
            width = size.width.dpToPixels().toInt()
        }
    }

    interface News3000RowScrollViewControllerDelegate {
        fun itemFrames(controller: News3000RowScrollViewController): List<LayoutRect>?
        fun viewAt(index: Int, controller: News3000RowScrollViewController): NewsItemView?
        fun releaseView(view: NewsItemView, controller: News3000RowScrollViewController)
        fun scrollableBackground(controller: News3000RowScrollViewController): Int?
    }
}
