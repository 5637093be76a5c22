package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import fi.selbenix.maggio.library.standalone.R

/**
 * A line under the top bar showing which of the swiper's pages is shown.
 */
class ToolbarScrollIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    private var numSteps = 1
    private var currentStep = 0
    private val indicator: View

    init {
        LayoutInflater.from(context).inflate(R.layout.m_scroll_indicator_view, this, true)
        indicator = findViewById<View>(R.id.m_scroll_indicator)!!
    }

    fun setNumSteps(steps: Int) {
        numSteps = steps.coerceAtLeast(1)
        updateIndicator()
    }

    fun setCurrentStep(step: Int) {
        currentStep = step
        updateIndicator()
    }

    /**
     * Follows a swipe from [page1] to [page2], [percent] of the way; an ad page (-1) has no step of
     * its own, so the indicator stays on the article next to it.
     */
    fun setScrollIndicatorProgress(percent: Float, page1: Int, page2: Int) {
        val from = if (page1 >= 0) page1 else page2
        val to = if (page2 >= 0) page2 else page1
        if (from < 0) return
        val stepWidth = width / numSteps
        indicator.translationX = stepWidth * (from + (to - from) * percent)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateIndicator()
    }

    private fun updateIndicator() {
        val stepWidth = width / numSteps
        indicator.layoutParams = indicator.layoutParams.apply { width = stepWidth }
        indicator.translationX = (stepWidth * currentStep.coerceIn(0, numSteps - 1)).toFloat()
    }
}
