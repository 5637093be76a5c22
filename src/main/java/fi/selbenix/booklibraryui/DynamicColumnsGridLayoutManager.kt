/*
 * Chooses the grid's column count from the current width just before each layout pass.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.floor

/**
 * A custom GridLayoutManager that changes the span count depending on the maximum allowed column width
 */
class DynamicColumnsGridLayoutManager(context: Context) : GridLayoutManager(context, 2) {
    /**
     * Zero keeps two columns; otherwise the count is floor(width / maxColumnWidth), and never
     * below two.
     */
    var maxColumnWidth: Int = 0

    private fun updateSpanCount() {
        if (this.maxColumnWidth == 0) {
            this.spanCount = 2
        } else {
            val possibleColumnCount = {
                val width = this.width.toFloat()
                val allowedWidth = this.maxColumnWidth.toFloat()
                floor(width / allowedWidth)
            }()
            // A width of 1080 with a maximum of 300 gives 3.6, which floors to 3; a width of 500
            // gives 1, which is raised to 2.
            this.spanCount = maxOf(2, possibleColumnCount.toInt())
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        // Updating first makes the parent lay out children with a span count that matches the
        // current width.
        this.updateSpanCount()
        super.onLayoutChildren(recycler, state)
    }
}
