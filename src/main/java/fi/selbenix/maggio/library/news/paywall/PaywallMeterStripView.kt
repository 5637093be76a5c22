/*
 * Builds a horizontal bar with a text on the left and a button on the right, both in the
 * foreground colour over the given background. The texts and the click action are set after
 * construction, and both views stay empty until their setters are called.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The strip above an article that tells how many free articles are left, with a get-access button.
 */
@SuppressLint("ViewConstructor")
class PaywallMeterStripView(context: Context, backgroundColor: Int, foregroundColor: Int) : LinearLayout(context) {
    private val textView = TextView(context).apply {
        setTextColor(foregroundColor)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    }
    private val getAccessButton = Button(context).apply {
        setTextColor(foregroundColor)
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(backgroundColor)
        // 8 dp in pixels on every side. Example: 16 px at density 2.
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        // Zero width with weight 1 gives the text the space the button leaves, so a long text
        // wraps instead of pushing the button out.
        addView(textView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(getAccessButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setText(text: String?) {
        textView.text = text
    }

    fun setGetAccessText(text: String?) {
        getAccessButton.text = text
    }

    /**
     * Each call replaces the listener set by an earlier call.
     */
    fun setOnGetAccessClickListener(listener: () -> Unit) {
        getAccessButton.setOnClickListener { listener() }
    }
}
