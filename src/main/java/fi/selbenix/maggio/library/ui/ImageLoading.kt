/*
 * Helpers for library screen images. The resolution helper reports portrait and landscape sizes
 * from the current metrics. The loader shows a bookmark placeholder at once, then fills the
 * ImageView through the provider's Picasso once its single emits.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.res.Resources
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.common.IntSize
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import kotlin.math.max
import kotlin.math.min

/**
 * Image loading of the library screens.
 */
object ImageLoading {
    /**
     * The screen's size in pixels in both orientations.
     */
    data class DisplayResolution(
        val portraitScreenWidth: Int,
        val portraitScreenHeight: Int,
        val landscapeScreenWidth: Int,
        val landscapeScreenHeight: Int,
    )

    fun displayResolution(context: Context): DisplayResolution {
        val metrics = context.resources.displayMetrics
        /**
         * Taking min and max gives the same result in either orientation: a 1080x2400 or a
         * 2400x1080 screen both give portrait 1080x2400 and landscape 2400x1080.
         */
        val short = min(metrics.widthPixels, metrics.heightPixels)
        val long = max(metrics.widthPixels, metrics.heightPixels)
        return DisplayResolution(short, long, long, short)
    }

    /**
     * Loads the image into the view at the given size, with a plain placeholder until it comes.
     */
    fun loadImageWithPlaceholders(resources: Resources, url: String, size: IntSize?, imageView: ImageView) {
        val placeholder = ResourcesCompat.getDrawable(resources, R.drawable.ic_bookmark_black_24dp, null)
        imageView.setImageDrawable(placeholder)
        Provider.picasso.single.subscribeBy { picassoProvider ->
            val request = picassoProvider.picasso.load(url)
            if (placeholder != null) request.placeholder(placeholder)
            // Resizing is skipped for a null size or one with a zero or negative side;
            // centerInside then fits the image within the size, keeping its aspect ratio.
            if (size != null && size.width > 0 && size.height > 0) request.resize(size.width, size.height).centerInside()
            request.into(imageView)
        }
    }
}
