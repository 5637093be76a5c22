/*
 * Describes one item's placement in the layout: its rect, padding, snapping points, covered ids,
 * stacking order and zoom. Instances are immutable, and changes are made by copying.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.util.UUID

data class ItemLayoutAttributes(
    val index: Int,
    val rect: Rect,
    val padding: Padding,
    val snappingPoints: List<Float>,
    val ids: List<UUID>,
    val zIndex: Float = 0f,
    val zoom: Float = 1f,
    val skipFromGridLayout: Boolean = false,
) {
    /**
     * The item count is derived from ids, one per id.
     */
    val numItems: Int
        get() = ids.size

    /**
     * Keeps the size and places the top-left corner at the offset. For example, moving (0, 0, 100,
     * 50) to (10, 20) gives (10, 20, 110, 70).
     */
    fun moveTo(offset: Offset) = copy(
        rect = Rect(
            left = offset.x,
            top = offset.y,
            right = offset.x + rect.width,
            bottom = offset.y + rect.height,
        ),
    )

    /**
     * This output leaves out snappingPoints, ids, zIndex, zoom and skipFromGridLayout.
     */
    override fun toString(): String {
        return "ItemLayoutAttributes(index=$index, rect=$rect, padding=$padding)"
    }
}
