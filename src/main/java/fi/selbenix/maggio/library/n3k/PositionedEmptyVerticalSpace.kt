/*
 * Builds a blank positioned area from a frame and a layout node id. It is backed by a childless,
 * clear Styling node with zero padding and linear vertical layout.
 */
package fi.selbenix.maggio.library.n3k

class PositionedEmptyVerticalSpace(
    frame: LayoutRect,
    layoutNodeId: String
) {
    /**
     * Built once at construction: only the frame and layoutNodeId vary, and every other Styling
     * field is a fixed empty, null or zero value.
     */
    val positionedItem = PositionedItem(
        frame,
        LayoutRect.zero, // fix this if you need proper clipping
        DisplayItem.Styling(
            null,
            DisplayColorVariants.clear,
            emptyList(),
            null,
            null,
            DisplayItem.Styling.ChildLayout.LinearVertical,
            0.0,
            emptyList(),
            0,
            null,
            null,
            layoutNodeId,
            null,
            null,
            null,
            EdgeInsets.zero,
            null,
            false,
            null,
            null,
            squeezeOrder = emptyList(),
            sticky = null,
            tapTargets = emptyList(),
            width = null,
            x = null,
            y = null,
        ), // just a space
        emptyList()
    )
}
