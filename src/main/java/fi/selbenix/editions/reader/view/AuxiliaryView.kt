package fi.selbenix.editions.reader.view

import android.view.View

/**
 * A view laid over a spread (e.g. the crosswords of a page) that follows the spread's zoom: it is
 * laid out at the page's original scale and position and moved with the page.
 */
class AuxiliaryView(val view: View?) {
    var originalScale: Float = 1f
        private set
    var originalLeft: Int = 0
        private set
    var originalTop: Int = 0
        private set

    fun setOriginalScale(scale: Float) {
        originalScale = scale
    }

    fun setOriginalPosition(left: Int, top: Int) {
        originalLeft = left
        originalTop = top
    }
}
