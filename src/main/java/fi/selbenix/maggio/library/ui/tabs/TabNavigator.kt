package fi.selbenix.maggio.library.ui.tabs

import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

/**
 * Where a tab stands in the tab bar: pinned left, scrolling in the middle, or pinned right.
 */
enum class TabGroup {
    TAB_GROUP_CENTER,
    TAB_GROUP_LEFT,
    TAB_GROUP_RIGHT,
}

/**
 * The look of a tab navigator. Colours are colour ints, heights pixels, paddings dp.
 */
data class TabNavigatorTheme(
    val backgroundColor: Int,
    val selectedIndicatorColor: Int,
    val selectedIndicatorHeight: Int,
    val selectionViewBackgroundColor: Int,
    val selectedItemTitleStyle: TextViewStyle,
    val unselectedItemTitleStyle: TextViewStyle,
    val topPaddingDP: Int,
    val bottomPaddingDP: Int,
)

/**
 * Shows the tabs of a tab swiper and selects its pages.
 */
interface TabNavigator {
    fun setViewPager(viewPager: ViewPager)

    fun setTheme(theme: TabNavigatorTheme)

    fun setTabTitleProvider(tabTitleProvider: TabTitleProvider)

    fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener)

    fun setTapToScrollToTopListener(listener: TapToScrollToTopListener)
}
