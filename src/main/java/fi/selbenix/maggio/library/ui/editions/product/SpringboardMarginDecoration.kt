/*
 * Gives grid items in a ConcatAdapter-backed RecyclerView their spacing. It uses each item's
 * position within its own sub-adapter and its view type from the combined adapter. Product and
 * edition cells split the horizontal spacing by column, and the editorial header gets full side
 * insets.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragmentViewType

/**
 * This class enables uniform margins for grid view: the left, right, bottom and top margins all have the same value.
 */
class SpringboardMarginDecoration(private val layoutManager: GridLayoutManager) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // With any adapter other than ConcatAdapter, no offsets are set.
        val concatAdapter = parent.adapter as? ConcatAdapter ?: return
        val adapterPosition = parent.getChildAdapterPosition(view)
        if (adapterPosition == RecyclerView.NO_POSITION) return
        val viewHolder = parent.getChildViewHolder(view)
        val adapter = parent.adapter ?: return
        val viewType = adapter.getItemViewType(adapterPosition)
        // Only the sub-adapter that owns the holder returns a position other than NO_POSITION. The
        // first such position is the item's index within that sub-adapter.
        val relativeAdapterPosition = concatAdapter.adapters
            .map { subAdapter ->
                concatAdapter.findRelativeAdapterPositionIn(subAdapter, viewHolder, adapterPosition)
            }
            .firstOrNull { it != RecyclerView.NO_POSITION }
            ?: RecyclerView.NO_POSITION
        val springboardSpacing = view.resources.getDimensionPixelSize(R.dimen.m_springboard_grid_view_spacing)
        // The view type is used as an index into this enum, so the type reported by the adapter
        // must be a valid ordinal, or the lookup throws.
        when (EditionsSpringboardFragmentViewType.values()[viewType]) {
            EditionsSpringboardFragmentViewType.PRODUCT -> {
                val spanCount = layoutManager.spanCount
                val column: Int = relativeAdapterPosition % spanCount
                val row: Int = relativeAdapterPosition / spanCount
                // With spacing 24 and 3 columns, left/right are 24/8, 16/16 and 8/24, so each gap
                // between cells is 24 and both outer edges get 24. The first row gets full top
                // spacing, and later rows get half at top and bottom.
                outRect.set(
                    springboardSpacing - column * springboardSpacing / spanCount, // left
                    if (row == 0) springboardSpacing else springboardSpacing / 2, // top
                    (column + 1) * springboardSpacing / spanCount, // right
                    springboardSpacing / 2, // bottom
                )
            }

            EditionsSpringboardFragmentViewType.EDITION -> {
                val spanCount = layoutManager.spanCount
                // Editions follow one header in the same sub-adapter, so relative position 1 is
                // column 0. Every edition row uses half spacing at the top.
                val column: Int = (relativeAdapterPosition - 1) % spanCount // acknowledge editorial header
                outRect.set(
                    springboardSpacing - column * springboardSpacing / spanCount, // left
                    springboardSpacing / 2, // top
                    (column + 1) * springboardSpacing / spanCount, // right
                    springboardSpacing / 2, // bottom
                )
            }

            EditionsSpringboardFragmentViewType.EDITORIAL_HEADER -> {
                // The header gets full side spacing and half spacing above and below.
                val margin = springboardSpacing / 2
                outRect.set(
                    springboardSpacing, // left
                    margin, // top
                    springboardSpacing, // right
                    margin, // bottom
                )
            }
        }
    }
}
