package fi.selbenix.maggio.library.news

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

/*
 * Intercepts quick taps and hands them to [tapHandler]; if the handler
 * returns true, the tap is not passed on to the child views.
 */
class TouchInterceptorFrameLayout
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : FrameLayout(context, attrs, defStyleAttr) {
        private var startClickTime: Long = 0

        var tapHandler: ((MotionEvent?) -> Boolean)? = null

        override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
            if (ev?.action == MotionEvent.ACTION_DOWN) {
                // Each DOWN restarts the timer, so only the latest press counts toward the tap
                // window.
                startClickTime = System.currentTimeMillis()
            } else if (ev?.action == MotionEvent.ACTION_UP &&
                System.currentTimeMillis() - startClickTime < ViewConfiguration.getTapTimeout() * 3
            ) {
                // An UP within three tap timeouts of the DOWN counts as a tap. With no handler, or
                // a false result, the event is not intercepted and children still receive it.
                return tapHandler?.invoke(ev) ?: false
            }
            return super.onInterceptTouchEvent(ev)
        }
    }
