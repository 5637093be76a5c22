/*
 * Converts between points and pixels with the system display density, and positions views through
 * margin layout params built from those pixel values. The density is read from the system
 * Resources on each access.
 */
package fi.selbenix.maggio.library.n3k

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

private val density: Double
    get() = Resources.getSystem().displayMetrics.density.toDouble()

/**
 * Points (dp) to pixels at the screen density.
 */
fun dpToPixels(value: Double): Double = value * density

/**
 * The JvmName keeps this extension from clashing on the JVM with the top-level dpToPixels(Double).
 */
@JvmName("doubleDpToPixels")
fun Double.dpToPixels(): Double = dpToPixels(this)

@JvmName("floatDpToPixels")
fun Float.dpToPixels(): Float = (this * density).toFloat()

@JvmName("doublePxToPoints")
fun Double.pxToPoints(): Double = this / density

@JvmName("floatPxToPoints")
fun Float.pxToPoints(): Double = this / density

@JvmName("intPxToPoints")
fun Int.pxToPoints(): Double = this / density

/**
 * Places the view in its FrameLayout parent: size and margins in pixels from a frame in points.
 */
fun View.setFrame(frame: LayoutRect) = setFrame(frame.x, frame.y, frame.width, frame.height)

fun View.setFrame(x: Double, y: Double, width: Double, height: Double) {
    // toInt truncates: a width of 10.7 points at density 2 is 21.4 pixels and becomes 21.
    layoutParams = FrameLayout.LayoutParams(width.dpToPixels().toInt(), height.dpToPixels().toInt()).apply {
        leftMargin = x.dpToPixels().toInt()
        topMargin = y.dpToPixels().toInt()
    }
}

fun View.setOrigin(origin: LayoutPoint) {
    // Existing margin params are reused so their width and height stay; otherwise wrap_content
    // FrameLayout params are made.
    val params = layoutParams as? ViewGroup.MarginLayoutParams
        ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    params.leftMargin = origin.x.dpToPixels().toInt()
    params.topMargin = origin.y.dpToPixels().toInt()
    // Assigning layoutParams again makes the view request a new layout, which editing the params
    // in place does not.
    layoutParams = params
}

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}
