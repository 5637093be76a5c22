/*
 * Shows one page view of its data source at a time, swapping it on a horizontal fling or when an
 * index is set from outside. Each change removes the old view, hands it back to the data source
 * and reports its disappearance. It then builds the new page and reports its appearance, so the
 * delegate gets appear and disappear calls in turn.
 */
package fi.selbenix.swiper

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs

/** A swiper view: shows the current page of its data source; a horizontal fling turns the page. */
@SuppressLint("ViewConstructor")
class SwiperView(
    context: Context,
    private val dataSource: Swiper.DataSource,
    private val delegate: Swiper.Delegate,
) : FrameLayout(context), Swiper {
    /**
     * Stays -1 while no page is shown.
     */
    var currentPageIndex = -1
        private set

    /** While false, flings don't turn the page. */
    var swipeEnabled = true
    private var currentPage: View? = null

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Only a fling that is faster sideways than up or down counts.
            if (!swipeEnabled || abs(velocityX) <= abs(velocityY)) return false
            // A leftward fling (negative velocity) goes to the next page.
            val target = if (velocityX < 0) currentPageIndex + 1 else currentPageIndex - 1
            if (target !in 0 until dataSource.getPageCount()) return false
            setCurrentPageIndex(target, true)
            return true
        }
    })

    /** The down has reached the detector in onInterceptTouchEvent; given twice, a down soon after a lift is a double tap, not a fling. */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean =
        event.actionMasked == MotionEvent.ACTION_DOWN || gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Feeding every intercepted event lets the detector see the whole gesture while a page
        // view handles the touches, unless the page asks not to be intercepted; returning false
        // leaves the touches with the page.
        gestureDetector.onTouchEvent(event)
        return false
    }

    override fun reloadData() {
        val index = currentPageIndex
        // Removes first, while currentPageIndex still names the removed page for onDidRemovePage.
        removeCurrentPage()
        if (index >= 0) delegate.onPageDidDisappear(index)
        currentPageIndex = -1
        if (dataSource.getPageCount() > 0) {
            // The old index is clamped into the new range: page 5 of a source that now holds 3
            // pages shows page 2, and -1 shows page 0.
            showPage(index.coerceIn(0, dataSource.getPageCount() - 1))
        }
    }

    override fun setCurrentPageIndex(pageIndex: Int, animated: Boolean) {
        // An unchanged or out-of-range index does nothing, so no appear or disappear calls are
        // made.
        if (pageIndex == currentPageIndex || pageIndex !in 0 until dataSource.getPageCount()) return
        val previous = currentPageIndex
        removeCurrentPage()
        if (previous >= 0) delegate.onPageDidDisappear(previous)
        showPage(pageIndex)
    }

    private fun showPage(pageIndex: Int) {
        val page = dataSource.getContentForPage(pageIndex, context)
        addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        currentPage = page
        currentPageIndex = pageIndex
        delegate.onPageDidAppear(pageIndex)
    }

    private fun removeCurrentPage() {
        val page = currentPage ?: return
        removeView(page)
        currentPage = null
        dataSource.onDidRemovePage(page, currentPageIndex)
    }
}
