package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import android.graphics.Paint
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Tells the pages' gesture detector who handles the touch under way: nobody special (NONE), the
 * pages (UNHANDLED), not known yet (PENDING), or a view inside a page that scrolls vertically
 * (VERTICAL_HANDLED).
 */
class TouchConnection {
    enum class Type {
        NONE,
        UNHANDLED,
        PENDING,
        VERTICAL_HANDLED,
    }

    var type: Type = Type.NONE
}

/**
 * Whether an Android view shown in a page (an ad) has been shown or has left the screen again.
 */
enum class Visibility {
    NotShown,
    Visible,
    Invisible,
}

/**
 * Decides for a touch on an Android view inside a page who takes it: a vertical move belongs to
 * the view, a horizontal one to the pages.
 */
class InterceptListener(context: Context, private val touchConnection: TouchConnection?) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    fun shouldDisallowTouchIntercept(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                touchConnection?.type = TouchConnection.Type.PENDING
            }
            MotionEvent.ACTION_MOVE -> if (touchConnection?.type == TouchConnection.Type.PENDING) {
                val dx = abs(event.x - downX)
                val dy = abs(event.y - downY)
                if (dx > touchSlop || dy > touchSlop) {
                    touchConnection.type = if (dy > dx) TouchConnection.Type.VERTICAL_HANDLED else TouchConnection.Type.UNHANDLED
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val handled = touchConnection?.type == TouchConnection.Type.VERTICAL_HANDLED
                touchConnection?.type = TouchConnection.Type.NONE
                return handled
            }
        }
        return touchConnection?.type == TouchConnection.Type.VERTICAL_HANDLED
    }
}

/**
 * The paint a page item draws its image and frame with, kept between draws.
 */
class PageItemImagePaintContext {
    val paint = Paint().apply {
        isFilterBitmap = true
        isAntiAlias = true
    }
}
