package fi.selbenix.booklibraryui.picassotransformations

import android.content.Context
import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/** Blurs a loaded image, e.g. a cover shown as a detail page's background. */
class BlurTransformation(context: Context?, private val radius: Int = DEFAULT_RADIUS) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val blurred = FastBlur.blur(source, radius, false) ?: return source
        if (blurred !== source) {
            source.recycle()
        }
        return blurred
    }

    override fun key(): String = "blur($radius)"

    private companion object {
        const val DEFAULT_RADIUS = 25
    }
}
