/*
 * Adds spacing around a bookmarks list made of a header followed by a grid. The header is inset a
 * full margin on three sides and half below. Bookmark cells get half-margin vertical insets and
 * column-dependent horizontal insets, so outer edges and inner gaps each total one margin.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragmentViewType

internal class EditionBookmarksFragmentMarginDecoration(
    private val layoutManager: GridLayoutManager,
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val adapter = parent.adapter ?: return
        val viewType = adapter.getItemViewType(parent.getChildAdapterPosition(view))
        val margin = view.resources.getDimensionPixelSize(R.dimen.m_editions_grid_view_spacing)

        // The view type from the adapter is taken as an ordinal of the enum, so an out-of-range
        // value throws here.
        when (EditionBookmarksFragmentViewType.values()[viewType]) {
            EditionBookmarksFragmentViewType.HEADER -> {
                outRect.set(margin, margin, margin, margin / 2)
            }
            EditionBookmarksFragmentViewType.BOOKMARK -> {
                val spanCount = layoutManager.spanCount
                // Column counting starts at position 1. With margin 10 and 2 spans, column 0 gets
                // left 10 and right 5, and column 1 gets left 5 and right 10, so the middle gap is
                // 10.
                val gridIndex = (position - 1) % spanCount
                outRect.left = margin - gridIndex * margin / spanCount
                outRect.right = (gridIndex + 1) * margin / spanCount

                outRect.top = margin / 2
                outRect.bottom = outRect.top
            }
        }
    }
}
