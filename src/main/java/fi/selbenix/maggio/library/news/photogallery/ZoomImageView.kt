/*
 * A pinch scales the image about the pinch point. When swiping is enabled and the image is
 * unzoomed, a vertical drag moves the view and reports progress, and releasing past a quarter of
 * the height dismisses it. onTouchEvent feeds every event to the ScaleGestureDetector first. Its
 * onScale sets zoom and rebuilds the image matrix, and the drag handling reads that zoom so it
 * stays off while zoomed.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs

/**
 * A gallery photo that zooms with a pinch (1× to 4×) and, unzoomed, can be dismissed with a
 * vertical swipe.
 */
class ZoomImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {
    /**
     * The scale over the fitted image. onScale keeps it between MIN_ZOOM and MAX_ZOOM, and 1 means
     * not zoomed.
     */
    private var zoom = 1f
    private var swipeToDismissEnabled = false
    private var onDismiss: (() -> Unit)? = null
    private var onDismissProgress: ((Float) -> Unit)? = null
    /**
     * The raw screen Y of the last ACTION_DOWN. Raw coordinates are used because translationY
     * moves the view itself, which would shift view-relative ones.
     */
    private var downY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Steps multiply: 2× followed by a factor of 1.5 gives 3×, and another 1.5 is held at
            // 4×.
            setZoom((zoom * detector.scaleFactor).coerceIn(MIN_ZOOM, MAX_ZOOM), detector.focusX, detector.focusY)
            return true
        }
    })

    fun getCurrentZoom(): Float = zoom

    /**
     * Going back to FIT_CENTER with a fresh matrix means the next pinch starts from the fitted
     * size.
     */
    fun resetZoom() {
        zoom = 1f
        imageMatrix = Matrix()
        scaleType = ScaleType.FIT_CENTER
    }

    fun setSwipeToDismissEnabled(enabled: Boolean) {
        swipeToDismissEnabled = enabled
    }

    fun setOnDismiss(listener: () -> Unit) {
        onDismiss = listener
    }

    /**
     * Told how far (0 to 1) a dismissing swipe has gone.
     */
    fun setDismissProgressListener(listener: (Float) -> Unit) {
        onDismissProgress = listener
    }

    /**
     * Rebuilds the matrix each time: fit, center, then scale about the focus. For example, a
     * 2000×1000 image in a 1000×1000 view gets base 0.5, so it is 1000×500 and moved down 250.
     * Zoom 2 at focus (500, 500) then doubles it about the center. Without a drawable, nothing
     * changes.
     */
    private fun setZoom(value: Float, focusX: Float, focusY: Float) {
        val drawable = drawable ?: return
        zoom = value
        scaleType = ScaleType.MATRIX
        val base = minOf(width.toFloat() / drawable.intrinsicWidth, height.toFloat() / drawable.intrinsicHeight)
        imageMatrix = Matrix().apply {
            setScale(base, base)
            postTranslate((width - drawable.intrinsicWidth * base) / 2f, (height - drawable.intrinsicHeight * base) / 2f)
            postScale(zoom, zoom, focusX, focusY)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.rawY
            // height > 0 keeps the division defined. A 300 px drag on a 1200 px view reports 0.25.
            MotionEvent.ACTION_MOVE -> if (swipeToDismissEnabled && zoom <= 1f && height > 0) {
                translationY = event.rawY - downY
                onDismissProgress?.invoke((abs(translationY) / height).coerceAtMost(1f))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (swipeToDismissEnabled && zoom <= 1f) {
                // On the same view, a drag of more than 300 px dismisses. The view springs back
                // and progress returns to 0 either way, and a cancelled gesture never dismisses.
                val dismissed = abs(event.rawY - downY) > height / 4f
                translationY = 0f
                onDismissProgress?.invoke(0f)
                if (dismissed && event.actionMasked == MotionEvent.ACTION_UP) {
                    onDismiss?.invoke()
                    return true
                }
            }
        }
        // Claims the event while a pinch is under way, so the rest of the pinch keeps arriving
        // here.
        return super.onTouchEvent(event) || scaleDetector.isInProgress
    }

    private companion object {
        const val MIN_ZOOM = 1f
        const val MAX_ZOOM = 4f
    }
}
