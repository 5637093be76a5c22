package fi.selbenix.maggio.library.news

import fi.selbenix.common.IntSize
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.Size
import java.net.URL

/**
 * The constructor squares the screen size to its larger side, so 1080x1920 becomes 1920x1920.
 * screenScale applies to every URL from urlForImage.
 */
class News3000ImageURLMaker(
    private val scaledURLMaker: ScaledURLMaker = ScaledURLMaker.default,
    screenSize: Size,
    private val screenScale: Int,
) {
    /**
     * Defined as maximum of screen width and height, meaning screen size can be square in this.
     */
    private var screenSize: Size = maxOf(screenSize.width, screenSize.height).let { Size(it, it) }

    /**
     * Generate a URL for the display item, using the [DisplayItem.Image.size] and
     * the [ScaledImageUrlProvider].
     *
     * Will return null if the URL of the image does not exist (or it could not be calculated for
     * some reason).
     */
    fun layoutUrl(
        image: DisplayItem.Image,
        scale: Int,
        scaledImageMode: ScaledImageUrlProvider.ScaledImageMode,
    ): URL? {
        // Unlike urlForImage, this takes scale and mode from the caller and ignores
        // sizeParameters.
        return image.url?.let {
            layoutUrl(
                url = it,
                size = image.size,
                scale = scale,
                scaledImageMode = scaledImageMode,
            )
        }
    }

    /**
     * Generate a URL to use for a view utilizing the [ScaledURLMaker] and size.
     */
    private fun layoutUrl(
        url: URL,
        size: Size,
        scale: Int,
        scaledImageMode: ScaledImageUrlProvider.ScaledImageMode,
    ): URL? = makeUrl(
        url = url,
        size = size,
        scale = scale,
        scaledImageMode = scaledImageMode,
    )

    /**
     * Rounding up before the later toInt() truncation keeps fractional sizes from shrinking; 100.2
     * becomes 101, not 100.
     */
    private fun makeUrl(
        url: URL,
        size: Size,
        scale: Int,
        scaledImageMode: ScaledImageUrlProvider.ScaledImageMode,
    ): URL? = scaledURLMaker.call(
        url,
        size.rounded(Size.RoundMode.UP),
        scale,
        scaledImageMode,
    )

    /**
     * Updates the screen size used for images sized to the screen.
     */
    fun updateScreenSize(screenSize: Size) {
        // Like the constructor, this squares the size to its larger side.
        this.screenSize = maxOf(screenSize.width, screenSize.height).let { Size(it, it) }
    }

    /**
     * Generate a URL for the display item, based on its [ImageNode.SizeParameters].
     *
     * Will return null if the URL of the image does not exist (or it could not be calculated for
     * some reason).
     */
    fun urlForImage(image: DisplayItem.Image): URL? {
        // Without a URL there is nothing to scale, whatever the size mode.
        val url = image.url ?: return null
        val scale = screenScale
        return when (image.sizeParameters) {
            ImageNode.SizeParameters.SCREEN -> {
                // Fits within the screen square keeping the image's aspect ratio, and always uses
                // CROP whatever image.mode says.
                val urlSize = image.size.aspectFitInEnclosing(screenSize)
                makeUrl(
                    url = url,
                    size = urlSize,
                    scale = scale,
                    scaledImageMode = ScaledImageUrlProvider.ScaledImageMode.CROP,
                )
            }
            ImageNode.SizeParameters.LAYOUT -> {
                layoutUrl(
                    url = url,
                    size = image.size,
                    scale = scale,
                    scaledImageMode = image.mode.scaledImageMode,
                )
            }
            // Returns the source URL unscaled.
            ImageNode.SizeParameters.NONE -> url
        }
    }

    /**
     * Wraps the function that makes a scaled image URL.
     */
    data class ScaledURLMaker(
        val call: (url: URL, size: Size, scale: Int, scaledImageMode: ScaledImageUrlProvider.ScaledImageMode) -> URL?
    ) {

        companion object {
            val default: ScaledURLMaker
                get() = defaultMaker

            private fun defaultScaledUrl(
                url: URL,
                size: Size,
                scale: Int,
                mode: ScaledImageUrlProvider.ScaledImageMode,
            ): URL? {
                // Any exception from building the scaled string or parsing it as a URL gives null
                // rather than propagating.
                return try {
                    val urlString = ScaledImageUrlProvider.scaledImageUrl(
                        imageUrl = url.toString(),
                        targetSize = IntSize(size.width.toInt(), size.height.toInt()),
                        displayScale = scale,
                        mode = mode,
                    )
                    URL(urlString)
                } catch (e: Exception) {
                    null
                }
            }

            private val defaultMaker = ScaledURLMaker(::defaultScaledUrl)
        }
    }
}
