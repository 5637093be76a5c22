package fi.selbenix.editions.reader.editions.compose.layouts

import androidx.compose.ui.unit.IntSize

object LayoutUtils {
    /**
     * A square counts as portrait. Example: 1024x768 gives false.
     */
    fun isPortrait(size: IntSize): Boolean = size.width <= size.height
}
