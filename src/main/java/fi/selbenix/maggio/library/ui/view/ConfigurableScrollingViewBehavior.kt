package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/**
 * Lays the scrolling view out below the app bar, and tells [onDependencyChanged] each time the app
 * bar moves, so views pinned to the bottom can follow.
 */
class ConfigurableScrollingViewBehavior(
    context: Context,
    attrs: AttributeSet?,
    private val scrollingView: View? = null,
    private val onDependencyChanged: ((View) -> Unit)? = null,
) : AppBarLayout.ScrollingViewBehavior(context, attrs) {
    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val changed = super.onDependentViewChanged(parent, child, dependency)
        if (child === scrollingView) {
            onDependencyChanged?.invoke(dependency)
        }
        return changed
    }
}
