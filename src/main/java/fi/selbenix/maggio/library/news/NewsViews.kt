package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.DisplayGradientType
import fi.selbenix.maggio.library.n3k.LayoutPoint
import io.reactivex.Single
import java.net.URL
import kotlin.math.max

/**
 * The view of one list item; its content views come from the view pool.
 */
class NewsItemView(context: Context) : FrameLayout(context) {
    fun prepareForReuse() {
        setBackgroundColor(Color.TRANSPARENT)
    }
}

/**
 * A plain container whose children are placed by their frames.
 */
class PlainFrameLayout(context: Context) : FrameLayout(context)

/**
 * A styling box: background, corner radius, optional border and elevation.
 */
class PlainCardView(context: Context) : CardView(context) {
    var borderColor: Int? = null
        set(value) {
            field = value
            updateBorder()
        }

    var borderWidth: Float? = null
        set(value) {
            field = value
            updateBorder()
        }

    init {
        cardElevation = 0f
        setContentPadding(0, 0, 0, 0)
        useCompatPadding = false
        preventCornerOverlap = false
    }

    override fun setRadius(radius: Float) {
        super.setRadius(radius)
        updateBorder()
    }

    private fun updateBorder() {
        val color = borderColor
        val width = borderWidth
        foreground = if (color != null && width != null && width > 0f) {
            GradientDrawable().apply {
                setStroke(width.toInt(), color)
                cornerRadius = radius
            }
        } else {
            null
        }
    }
}

/**
 * An image in a card (for rounded and circle crops); cancelToken belongs to the current load.
 */
class NewsImageView(context: Context) : CardView(context) {
    val imageView = ImageView(context)

    var cancelToken = CancelToken()
        private set

    init {
        cardElevation = 0f
        setContentPadding(0, 0, 0, 0)
        preventCornerOverlap = false
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Cancels the current load; the next load gets a new token.
     */
    fun cancel() {
        cancelToken.cancel()
        cancelToken = CancelToken()
    }
}

/**
 * A text label inside a frame, so the label can be inset by the text's padding.
 */
class LabelWrapper(context: Context) : FrameLayout(context) {
    val label = TextView(context)

    init {
        addView(label)
    }
}

/**
 * Draws a linear or radial gradient over its bounds; points are in unit coordinates of the view.
 */
class GradientView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var gradient: (() -> Shader)? = null

    fun setGradient(
        startPoint: LayoutPoint,
        endPoint: LayoutPoint,
        type: DisplayGradientType,
        colors: List<DisplayColorVariants>,
        locations: List<Double>,
        colorMode: ColorMode,
    ) {
        val colorInts = colors.map { it.color(colorMode) }.toIntArray()
        val positions = locations.map { it.toFloat() }.toFloatArray()
        gradient = {
            val w = width.toFloat()
            val h = height.toFloat()
            val x0 = (startPoint.x * w).toFloat()
            val y0 = (startPoint.y * h).toFloat()
            when (type) {
                DisplayGradientType.LINEAR -> LinearGradient(
                    x0, y0, (endPoint.x * w).toFloat(), (endPoint.y * h).toFloat(),
                    colorInts, positions, Shader.TileMode.CLAMP,
                )
                DisplayGradientType.RADIAL -> RadialGradient(
                    x0, y0,
                    max(1f, Math.hypot((endPoint.x * w - x0).toDouble(), (endPoint.y * h - y0).toDouble()).toFloat()),
                    colorInts, positions, Shader.TileMode.CLAMP,
                )
            }
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val gradient = gradient ?: return
        paint.shader = gradient()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }
}

/**
 * Keeps a row's horizontal scroll view from scrolling while still letting taps through.
 */
class ScrollPreventingOnTouchListener : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean = event.action == MotionEvent.ACTION_MOVE
}

/**
 * Looks list images up locally: the exact URL, or the largest variant whatever its query.
 */
class LocalAsyncImageProvider(
    private val exactImage: (URL) -> Single<Optional<Bitmap>>,
    private val largestImage: (URL) -> Single<Optional<Bitmap>>,
) {
    fun existingImage(url: URL): Single<Optional<Bitmap>> = exactImage(url)

    fun largestImageIgnoringQueryParameters(url: URL): Single<Optional<Bitmap>> = largestImage(url)
}
