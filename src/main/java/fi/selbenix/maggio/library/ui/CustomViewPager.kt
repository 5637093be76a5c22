/*
 * Keeps ViewPager's paging behaviour but catches any exception thrown by the superclass touch
 * handling. It logs the exception and returns false so the event continues as unhandled.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.Log

/**
 * ViewPager that logs and swallows exceptions thrown while handling touch events.
 */
class CustomViewPager : ViewPager {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (ex: Exception) {
            Log.error(ex)
            // Returning false means the pager does not take the gesture from its children.
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (ex: Exception) {
            Log.error(ex)
            // False reports the event as not consumed.
            false
        }
    }
}
