/*
 * Wraps an injected Picasso instance to load images into ImageViews. Covers are requested from a
 * server-scaled URL, with an optional client-side resize and a fallback drawable when no URL is
 * given. Blurred covers use the same scaled URL. Other images are fitted to a width. The companion
 * computes the height that keeps a cover's aspect ratio at a target width.
 */
package fi.selbenix.booklibraryui.imageloading

import android.content.Context
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.squareup.picasso.Picasso
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.picassotransformations.BlurTransformation
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.ui.ScaledImageUrlProvider.ScaledImageMode
import java.net.URL

class CoverImageLoading(private val picasso: Picasso) {

    fun loadCover(
        url: URL?,
        view: ImageView,
        width: Int,
        height: Int,
        resizeWidth: Int? = null,
        resizeHeight: Int? = null,
        @DrawableRes fallback: Int = R.drawable.booklibraryui_missing_cover
    ) {
        // A missing URL still loads the fallback drawable into the view.
        if (url == null) {
            picasso
                .load(fallback)
                .into(view)
            return
        }

        picasso
            .load(ScaledImageUrlProvider.scaledImageUrl(url.toString(), width, height, ScaledImageMode.STRETCH, 1))
            .apply {
                // A resize is applied only when both sizes are given; a single size is ignored.
                if (resizeWidth != null && resizeHeight != null) {
                    this.resize(resizeWidth, resizeHeight)
                }
            }
            .into(view)
    }

    fun loadBlurredCover(context: Context?, url: URL?, view: ImageView, width: Int, height: Int) {
        // When the context or URL is missing, nothing is loaded and the view is left as it was.
        context ?: return
        url ?: return

        picasso
            .load(ScaledImageUrlProvider.scaledImageUrl(url.toString(), width, height, ScaledImageMode.STRETCH, 1))
            .transform(BlurTransformation(context))
            .into(view)
    }

    // fit width
    fun loadImage(url: String?, width: Int, view: ImageView) {
        if (url == null) {
            return
        }
        picasso
            .load(url)
            .resize(width, 0)
            .into(view)
    }

    companion object {
        fun coverDimensions(targetWidth: Int, originalWidth: Int, originalHeight: Int): IntSize {
            // Example: a target of 300 with an original of 600x900 gives a ratio of 0.5 and a size
            // of 300x450. An original width of 0 gives a height of 0.
            val ratio = if (originalWidth > 0) targetWidth.toFloat() / originalWidth.toFloat() else 0.toFloat()
            return IntSize(targetWidth, (originalHeight * ratio).toInt())
        }
    }
}
