package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.standalone.R
import kotlinx.coroutines.flow.Flow

/** A product's editions: the newest one on top, then sections by year or month. */
data class EditionsProductModel(
    val latestEdition: Edition,
    val sections: List<EditionsSection>,
)

/** One year (month null) or one month; an empty editions list means the section is collapsed. */
data class EditionsSection(
    val title: String,
    val editions: List<Edition>,
    val year: Int,
    val month: Int?,
)

/** New: rebuild the lists; Update: the same sections, some of them expanded. */
sealed class EditionsProductModelUpdate {
    abstract val model: EditionsProductModel?

    data class New(override val model: EditionsProductModel?) : EditionsProductModelUpdate()
    data class Update(override val model: EditionsProductModel) : EditionsProductModelUpdate()
}

/** View types of the product grid; the ordinals are the RecyclerView view types. */
enum class EditionsProductFragmentViewType {
    HEADER,
    EDITION,
    LATEST_EDITION,
}

/** An adapter or view whose edition covers can be tapped. */
interface EditionTapSource {
    val editionTappedFlow: Flow<Edition>
}

/**
 * A grid whose column count follows the width: one column per 150 dp, at least two.
 */
class EditionsGridLayoutManager(private val context: Context) : GridLayoutManager(context, columnsFor(context)) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        val columns = columnsFor(context, width)
        if (columns != spanCount) spanCount = columns
        super.onLayoutChildren(recycler, state)
    }

    companion object {
        private fun columnsFor(context: Context, widthPx: Int = 0): Int {
            val metrics = context.resources.displayMetrics
            val width = if (widthPx > 0) widthPx else metrics.widthPixels
            return maxOf(2, (width / metrics.density / 150f).toInt())
        }
    }
}

/** Even spacing around the grid cells; full-row items get the spacing only at their sides. */
class EditionsProductFragmentMarginDecoration(private val layoutManager: GridLayoutManager) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val spacing = view.resources.getDimensionPixelSize(R.dimen.m_editions_grid_view_spacing)
        val params = view.layoutParams as? GridLayoutManager.LayoutParams
        val spanSize = params?.spanSize ?: 1
        if (spanSize >= layoutManager.spanCount) {
            outRect.set(spacing, spacing / 2, spacing, spacing / 2)
            return
        }
        val spanCount = layoutManager.spanCount
        val column = params?.spanIndex ?: 0
        outRect.left = spacing - column * spacing / spanCount
        outRect.right = (column + 1) * spacing / spanCount
        outRect.top = spacing / 2
        outRect.bottom = spacing / 2
    }
}

/** Rebuilds the adapter when the grid's width changes (the column count goes with it). */
internal class RecyclerViewLayoutChangeListener(
    private val recyclerView: RecyclerView,
    private val controller: EditionsProductController,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        if (right - left != oldRight - oldLeft && oldRight - oldLeft > 0) {
            recyclerView.post {
                recyclerView.adapter = controller.adapter
            }
        }
    }
}

/** Scrolls so that the item at position ends at the top of the list. */
fun RecyclerView.smoothSnapToPosition(position: Int) {
    val scroller = object : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference(): Int = SNAP_TO_START
        override fun getHorizontalSnapPreference(): Int = SNAP_TO_START
    }
    scroller.targetPosition = position
    layoutManager?.startSmoothScroll(scroller)
}
