/*
 * Keeps the page, the click callback and the overlay's pixel size, and turns a tap in overlay
 * pixels into page coordinates to find the link under it.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.Page

class LinksOverlayState(
    val page: Page,
    val onLinkClicked: (EditionsLink) -> Unit
) {
    var size = IntSize.Zero

    fun handleTap(offset: Offset) {
        if (size.width == 0 || size.height == 0)
            return // Bail out quickly if we don't know our size
        // The inverse of the overlay's drawing factor, for example a 540 wide page over 1080 px
        // gives 0.5, so a tap at x 400 maps to 200.
        val widthFactor = page.size.width.toFloat() / size.width
        val heightFactor = page.size.height.toFloat() / size.height
        val offsetInPdf = Offset(offset.x * widthFactor, offset.y * heightFactor)
        // Where rectangles overlap, the first link in list order wins.
        val link = page.links?.firstOrNull { link -> link.rect.contains(offsetInPdf.x, offsetInPdf.y) }
        if (link != null) {
            onLinkClicked(link)
        }
    }
}
