/*
 * Connects a library tab bar to a ViewPager through one of two navigator views: the sliding tab
 * layout when it is present, otherwise the drawer-based menu navigator. Construction applies the
 * app logo to whichever one is active. setup then builds a TabNavigatorTheme from the UI
 * configuration. It hands the theme, title provider, pager, page listener and a tap-to-top handler
 * to the navigator in that order, so the menu navigator already holds the pager when the page
 * listener arrives.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.viewpager.widget.ViewPager

import fi.selbenix.maggio.library.ui.adjustAppLogo
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.tabs.TabNavigator
import fi.selbenix.maggio.library.ui.tabs.TabNavigatorTheme
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

/**
 * Every view is optional. With neither slidingTabLayout nor menuTabNavigator given, navigator is
 * null and every call in setup and setViewPager does nothing.
 */
internal class TabNavigationController(
    private val context: Context,
    private val slidingTabLayout: SlidingTabLayout?,
    private val menuTabNavigator: MenuTabNavigator?,
    private val appLogoView: ImageView?,
    private val libraryPageScroller: LibraryPageScroller?,
    private val appLogoPosition: AppLogoPosition,
    private val appLogoProvider: AppLogoProvider,
    private val navigationMode: NavigationMode?,
) {
    init {
        // This runs during construction, so the logo flag is stored before setup applies the
        // theme. MenuTabNavigator.setTheme reads that flag.
        configureUI()
    }

    private fun configureUI() {
        val slidingTabLayout = slidingTabLayout
        if (slidingTabLayout != null) {
            // With the sliding layout, the logo goes through adjustAppLogo into appLogoView and
            // the menu navigator is left untouched.
            adjustAppLogo(context, appLogoView, appLogoProvider, navigationMode, appLogoPosition, libraryPageScroller)
        } else {
            // Without a drawable for the menu navigator, no logo is set, and its title slot on
            // page 0 shows no image.
            val logoDrawabe = appLogoProvider.appLogoDrawableForMenuTabNavigator ?: return
            // Passing false makes MenuTabNavigator.setTheme clear any tint on the logo instead of
            // coloring it with the title color.
            menuTabNavigator?.setAppLogo(logoDrawabe, false)
        }
    }

    /**
     * The sliding layout wins when both are present, and the choice is re-evaluated on each
     * access.
     */
    private val navigator: TabNavigator?
        get() = if (slidingTabLayout != null) {
            slidingTabLayout
        } else {
            menuTabNavigator
        }

    private fun getNavigatorTheme(configuration: UiConfiguration, noBottomPadding: Boolean): TabNavigatorTheme {
        val colorsConfiguration = configuration.colorsConfiguration

        // WITH_BUTTONS uses a fixed top and bottom padding of 14 dp and ignores noBottomPadding.
        // Other modes take both paddings from appUiConfiguration; for example, a configured bottom
        // of 8 dp becomes 0 when noBottomPadding is true.
        return if (navigationMode == NavigationMode.WITH_BUTTONS) {
            TabNavigatorTheme(
                backgroundColor = colorsConfiguration.colorTabBarBackground.colorForCurrentTheme(context),
                selectedIndicatorColor = colorsConfiguration.colorTabBarIndicator.colorForCurrentTheme(context),
                selectedIndicatorHeight = configuration.tabBarSelectedIndicatorHeight,
                selectionViewBackgroundColor = configuration.colorsConfiguration.selectionViewBackgroundColor.colorForCurrentTheme(context),
                selectedItemTitleStyle = configuration.appUiConfiguration.tabBarSelectedItemTitleStyle,
                unselectedItemTitleStyle = configuration.appUiConfiguration.tabBarUnselectedItemTitleStyle,
                topPaddingDP = 14,
                bottomPaddingDP = 14,
            )
        } else {
            TabNavigatorTheme(
                backgroundColor = colorsConfiguration.colorTabBarBackground.colorForCurrentTheme(context),
                selectedIndicatorColor = colorsConfiguration.colorTabBarIndicator.colorForCurrentTheme(context),
                selectedIndicatorHeight = configuration.tabBarSelectedIndicatorHeight,
                selectionViewBackgroundColor = configuration.colorsConfiguration.selectionViewBackgroundColor.colorForCurrentTheme(context),
                selectedItemTitleStyle = configuration.appUiConfiguration.tabBarSelectedItemTitleStyle,
                unselectedItemTitleStyle = configuration.appUiConfiguration.tabBarUnselectedItemTitleStyle,
                topPaddingDP = configuration.appUiConfiguration.tabBarViewTopPaddingDP,
                bottomPaddingDP = if (noBottomPadding) 0 else configuration.appUiConfiguration.tabBarViewBottomPaddingDP,
            )
        }
    }

    fun setTabBarVisible(visible: Boolean) {
        // Only the sliding layout is shown or hidden; the menu navigator keeps its visibility.
        slidingTabLayout?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setViewPager(viewPager: ViewPager) {
        navigator?.setViewPager(viewPager)
    }

    fun setup(
        titleProvider: TabTitleProvider,
        viewPager: ViewPager,
        onPageChangeListener: ViewPager.OnPageChangeListener,
        uiConfig: UiConfiguration,
        noBottomPadding: Boolean,
    ) {
        val navigatorTheme = getNavigatorTheme(uiConfig, noBottomPadding)
        // The theme goes first, then the title provider, the pager and the page listener.
        // MenuTabNavigator adds the page listener to the pager it has already stored, so calling
        // setOnPageChangeListener before setViewPager would drop it. Because the title provider
        // arrives before the pager, the menu navigator first shows the page 0 logo.
        navigator?.setTheme(navigatorTheme)
        navigator?.setTabTitleProvider(titleProvider)
        navigator?.setViewPager(viewPager)
        navigator?.setOnPageChangeListener(onPageChangeListener)
        navigator?.setTapToScrollToTopListener(object : TapToScrollToTopListener {
            override fun onTapToScrollToTop() {
                // Scrolls whichever page is current when the tab title is tapped, and does nothing
                // when there is no scroller.
                libraryPageScroller?.scrollCurrentPageToTop();
            }
        })
    }
}
