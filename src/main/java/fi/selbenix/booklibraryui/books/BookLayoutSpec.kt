package fi.selbenix.booklibraryui.books

import fi.selbenix.common.IntSize

/**
 * The page size and font size a book is laid out for. Font sizes run from 11 to 31 points in
 * steps of 2, one per button of the settings dialog.
 */
data class BookLayoutSpec(val layoutSize: IntSize, val fontSize: Int) {
    /** The font size relative to the default size, e.g. 1.0 at 17 points. */
    val fontScale: Double
        get() = fontSize.toDouble() / DEFAULT_FONT_SIZE

    companion object {
        const val SMALLEST_FONT_SIZE = 11
        const val FONT_SIZE_COUNT = 11
        const val DEFAULT_FONT_SIZE = 17

        @JvmStatic
        fun fontSizeFromSizeIndex(index: Int): Int = SMALLEST_FONT_SIZE + 2 * index.coerceIn(0, FONT_SIZE_COUNT - 1)

        @JvmStatic
        fun indexFromFontSize(fontSize: Int): Int = ((fontSize - SMALLEST_FONT_SIZE) / 2).coerceIn(0, FONT_SIZE_COUNT - 1)

        /** The font size as the EPUB3 navigator takes it: a factor of the default size. */
        @JvmStatic
        fun readiumFontSize(fontSize: Int): Double = fontSize.toDouble() / DEFAULT_FONT_SIZE
    }
}
