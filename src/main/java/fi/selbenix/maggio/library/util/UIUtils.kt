package fi.selbenix.maggio.library.util

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.Helpers
import fi.selbenix.common.utils.ColorUtils
import fi.selbenix.maggio.library.UserProfile

internal fun convertDpToPixels(context: Context, dp: Int): Int {
    return Helpers.convertDpToPixels(context, dp.toFloat()).toInt()
}

// Returns the theme's action bar height in pixels, or WRAP_CONTENT (-2) if the attribute is not set.
public fun actionBarSize(context: Context): Int {
    val value = TypedValue()
    if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
        return TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
    }
    return -2
}

public fun ViewGroup?.enableHideBarOnScroll(enable: Boolean, snap: Boolean = false) {
    // A null group, or one whose params are not AppBarLayout.LayoutParams, is left unchanged.
    val group = this ?: return
    (group.layoutParams as? AppBarLayout.LayoutParams)?.let { params ->
        params.scrollFlags = if (enable) {
            (if (snap) AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP else 0) or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
        } else {
            // Zero clears every scroll flag, so the bar stays fixed.
            0
        }
        // Reassigning the params makes the view lay out again, so the new flags take effect.
        group.layoutParams = params
    }
}

/**
 * Sets a callback to get insets for status bar, navigation bar and caption bar.
 */
public fun View.getSystemBarInsets(block: (WindowInsetsCompat, Insets) -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, windowInsets ->
        val insets = windowInsets.getInsets(
            WindowInsetsCompat.Type.statusBars() or
                    WindowInsetsCompat.Type.navigationBars() or
                    WindowInsetsCompat.Type.captionBar()
        )
        block(windowInsets, insets)
        // Returning CONSUMED stops these insets from reaching child views, so the block must apply
        // any padding itself.
        WindowInsetsCompat.CONSUMED
    }
    // Without this request the listener would only run on the next insets change. A detached view
    // cannot take the request, so it waits until attach.
    requestApplyInsetsWhenAttached()
}

public fun View.requestApplyInsetsWhenAttached() {
    if (isAttachedToWindow) {
        requestApplyInsets()
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The listener removes itself first, so insets are requested only on the first
                // attach.
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }
}

fun setStatusBarColorFromAppconfig(window: Window, userProfile: UserProfile) {
    // Falls back from the top bar config to the tab bar color, then to colorPrimaryDark.
    val backgroundColor = userProfile.appConfig?.topBarConfig?.backgroundColor
        ?: userProfile.uiConfiguration.colorsConfiguration.colorTabBarBackground
        ?: userProfile.uiConfiguration.colorsConfiguration.colorPrimaryDark
    val statusBarColor = backgroundColor.colorForCurrentTheme(window.context)

    window.statusBarColor = statusBarColor

    // Above 0.8 brightness, dark icons are requested so they stay readable. Otherwise the light
    // flag is cleared.
    val isEightyPercentBright =
        ColorUtils.perceivedBrightness(statusBarColor) > 0.8
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The mask limits the change to the light-status-bar flag and leaves the other appearance
        // flags as they are.
        window.decorView.windowInsetsController?.setSystemBarsAppearance(
            if (isEightyPercentBright) android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
            android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
    } else {
        // This assignment replaces every systemUiVisibility flag, not only the light-status-bar
        // one.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            if (isEightyPercentBright) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
    }
}

public fun scrollRecyclerViewToTopWithCollapsibleSections(recyclerView: RecyclerView?) {
    recyclerView ?: return

    // First, we get the current top of the view.
    val firstExistingPosition =
        recyclerView.getChildAt(0)?.let { recyclerView.getChildViewHolder(it) }?.layoutPosition ?: -1

    // The range to jump to before smooth scrolling: three times the number of visible children.
    val amountOfDivsToScrollAtSmoothScaleOperation = recyclerView.childCount * 3

    // Try to mittigate the scroll to worst case by scrolling to the end of our known range, then
    // applying a really high smoothscroll to the top.
    if (firstExistingPosition > amountOfDivsToScrollAtSmoothScaleOperation) {
        // Jumping close to the top first keeps the smooth scroll short. With 10 visible children
        // and the first at position 200, it jumps to position 30 and then animates from there.
        recyclerView.scrollToPosition(amountOfDivsToScrollAtSmoothScaleOperation)
    }

    // The actual scroll command.
    recyclerView.smoothScrollBy(0, -10_000)
}

public fun scrollRecyclerViewToTop(recyclerView: RecyclerView?) {
    recyclerView ?: return

    // First, we get the current top of the view.
    val firstExistingPosition =
        recyclerView.getChildAt(0)?.let { recyclerView.getChildViewHolder(it) }?.layoutPosition ?: -1

    // The range to jump to before smooth scrolling: three times the number of visible children.
    val amountOfDivsToScrollAtSmoothScaleOperation = recyclerView.childCount * 3

    // Try to mittigate the scroll to worst case by scrolling to the end of our known range, then
    // applying a smooth scroll to the top.
    if (firstExistingPosition > amountOfDivsToScrollAtSmoothScaleOperation) {
        recyclerView.scrollToPosition(amountOfDivsToScrollAtSmoothScaleOperation)
    }

    object : LinearSmoothScroller(recyclerView.context) {
        // Always snap the top when this scroller is used.
        override fun getVerticalSnapPreference(): Int = SNAP_TO_START

        init {
            // Together with SNAP_TO_START, the scroll ends with item 0 aligned to the top edge.
            targetPosition = 0
        }
    }.let {
        // Without a layout manager, the smooth scroll is skipped.
        recyclerView.layoutManager?.startSmoothScroll(it)
    }
}

/**
 * This reads LocalDensity, so it works only during composition. At density 2.0, 300 px gives 150f.
 */
@Composable
public fun Int.pxToDp() = with(LocalDensity.current) { this@pxToDp.toDp().value }

/**
 * The helpers above, for the callers that name them through UIUtils.
 */
object UIUtils {
    fun enableHideBarOnScroll(group: ViewGroup?, enable: Boolean, snap: Boolean = false) = group.enableHideBarOnScroll(enable, snap)

    fun convertDpToPixels(context: Context, dp: Int): Int = fi.selbenix.maggio.library.util.convertDpToPixels(context, dp)

    fun scrollRecyclerViewToTop(recyclerView: RecyclerView?) = fi.selbenix.maggio.library.util.scrollRecyclerViewToTop(recyclerView)

    @Composable
    fun pxToDp(px: Int): Dp = px.pxToDp().dp
}
