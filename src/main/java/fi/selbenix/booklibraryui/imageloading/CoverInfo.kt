/*
 * Holds a cover URL with its original pixel size and a fallback drawable, plus presets for a
 * missing cover and a missing playlist cover.
 */
package fi.selbenix.booklibraryui.imageloading

import fi.selbenix.common.IntSize
import java.net.URL

/**
 * Convenience class for passing around cover dimensions and URL together
 */
data class CoverInfo(
    val url: URL?,
    val width: Int,
    val height: Int,
    val fallbackDrawable: Int
) {
    companion object {
        val empty = CoverInfo(
            url = null,
            width = 0,
            height = 0,
            fallbackDrawable = FALLBACK_DEFAULT
        )

        /**
         * Its 256x256 size gives a square from resizedDimensions, while the zero width of the
         * empty preset gives a height of 0.
         */
        val emptyPlaylist = CoverInfo(
            url = null,
            width = 256,
            height = 256,
            fallbackDrawable = FALLBACK_PLAYLIST
        )
    }

    fun resizedDimensions(targetWidth: Int): IntSize {
        return CoverImageLoading.coverDimensions(
            targetWidth,
            width,
            height
        )
    }
}
