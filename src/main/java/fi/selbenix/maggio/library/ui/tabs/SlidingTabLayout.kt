/*
 * Draws a row of tab title views inside a horizontal scroller, built from a TabTitleProvider and
 * kept in step with a ViewPager. The strip paints the selection line under the child at the
 * pager's current item. updateTabs restyles the titles and redraws that line whenever the page,
 * the theme or the tab set changes. Both listeners move to the new pager when it is replaced, and
 * populate rebuilds the titles whenever the pager or the title provider is set, so those two can
 * be set in either order.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

/**
 * A horizontally scrolling row of tab titles over a tab swiper, with a line under the selected
 * tab. Tapping a tab shows its page; tapping the selected one asks to scroll it to the top.
 */
class SlidingTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : HorizontalScrollView(context, attrs), TabNavigator {
    /**
     * Draws the indicator after its children, so the line lies over them at the bottom edge;
     * without a pager it marks tab 0.
     */
    private val strip = object : LinearLayout(context) {
        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            val selected = getChildAt(viewPager?.currentItem ?: 0) ?: return
            // The line spans the tab's left to right edges and rises indicatorHeight pixels from
            // the bottom; before setTheme that height is 0 and nothing shows.
            canvas.drawRect(selected.left.toFloat(), (height - indicatorHeight).toFloat(), selected.right.toFloat(), height.toFloat(), indicatorPaint)
        }
    }
    private val indicatorPaint = Paint()
    private var indicatorHeight = 0
    private var viewPager: ViewPager? = null
    private var tabTitleProvider: TabTitleProvider? = null
    private var theme: TabNavigatorTheme? = null
    private var tapToScrollToTopListener: TapToScrollToTopListener? = null
    private var onPageChangeListener: ViewPager.OnPageChangeListener? = null

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            updateTabs()
            // Centres the selected tab: with a width of 400, a tab at left 500 and a width of 100
            // scrolls to 500 − 150 = 350.
            strip.getChildAt(position)?.let { smoothScrollTo(it.left - (width - it.width) / 2, 0) }
        }
    }

    init {
        isHorizontalScrollBarEnabled = false
        strip.orientation = LinearLayout.HORIZONTAL
        strip.setWillNotDraw(false)
        addView(strip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    override fun setViewPager(viewPager: ViewPager) {
        // Both the internal and the external listener leave the old pager before being attached to
        // the new one, so the old pager keeps no callbacks.
        this.viewPager?.removeOnPageChangeListener(pageChangeListener)
        onPageChangeListener?.let { this.viewPager?.removeOnPageChangeListener(it) }
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(pageChangeListener)
        onPageChangeListener?.let { viewPager.addOnPageChangeListener(it) }
        populate()
    }

    override fun setTheme(theme: TabNavigatorTheme) {
        this.theme = theme
        setBackgroundColor(theme.backgroundColor)
        indicatorPaint.color = theme.selectedIndicatorColor
        indicatorHeight = theme.selectedIndicatorHeight
        // Paddings are converted from dp, while the indicator height is used as pixels.
        setPadding(0, dp(theme.topPaddingDP), 0, dp(theme.bottomPaddingDP))
        updateTabs()
    }

    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider
        populate()
    }

    override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
        // Replaces an earlier external listener instead of adding a second; with no pager yet,
        // setViewPager attaches it later.
        this.onPageChangeListener?.let { viewPager?.removeOnPageChangeListener(it) }
        this.onPageChangeListener = onPageChangeListener
        viewPager?.addOnPageChangeListener(onPageChangeListener)
    }

    override fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
        tapToScrollToTopListener = listener
    }

    private fun populate() {
        // Always cleared first; without a provider the strip stays empty.
        strip.removeAllViews()
        val provider = tabTitleProvider ?: return
        for (index in 0 until provider.count) {
            val tabView = provider.getTitleView(index)
            // Only TextViews get the title and centring; other views keep their own content but
            // still get padding and a click handler.
            if (tabView is TextView) {
                tabView.text = provider.getTitle(index)
                tabView.gravity = Gravity.CENTER
            }
            val padding = dp(12)
            tabView.setPadding(padding, 0, padding, 0)
            tabView.setOnClickListener { onTabTapped(index) }
            strip.addView(tabView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        updateTabs()
    }

    private fun onTabTapped(index: Int) {
        val viewPager = viewPager ?: return
        // Tapping the selected tab asks its page to scroll to the top; tapping another tab changes
        // the page, and onPageSelected then restyles and scrolls the strip.
        if (viewPager.currentItem == index) {
            tapToScrollToTopListener?.onTapToScrollToTop()
        } else {
            viewPager.currentItem = index
        }
    }

    private fun updateTabs() {
        val selected = viewPager?.currentItem ?: 0
        val theme = theme
        for (index in 0 until strip.childCount) {
            val tabView = strip.getChildAt(index)
            tabView.isSelected = index == selected
            // Without a theme, only isSelected is updated.
            if (tabView is TextView && theme != null) {
                val style = if (index == selected) theme.selectedItemTitleStyle else theme.unselectedItemTitleStyle
                tabView.setTextColor(style.color.colorForCurrentTheme(context))
                tabView.typeface = style.typeface
                tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSizeSP)
            }
        }
        // Redraws the strip so the indicator moves under the newly selected tab.
        strip.invalidate()
    }

    /**
     * The pixel value is truncated to an Int.
     */
    private fun dp(value: Int): Int = Helpers.convertDpToPixels(context, value.toFloat()).toInt()
}
