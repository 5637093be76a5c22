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
