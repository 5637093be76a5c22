/*
 * Hosts the library's swipeable pages. It inflates a layout chosen by the navigation mode, wires
 * the ViewPager into the CoordinatorLayout and app bar, and hands paging to a
 * LibrarySwiperViewController. Tab ids and the group name come from the arguments written by
 * create: onCreate reads the tabs, and onViewCreated later builds the controller, which is null if
 * tabs, context or view are missing. A bottom pinned view (delete toolbar or sticky container) is
 * kept clear of the app bar through the layout and page-scroll listeners. A visibility signal that
 * arrives before the controller exists is stored in pendingOnTabDidBecomeVisible and replayed from
 * onResume.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.LibrarySwiperViewController
import fi.selbenix.maggio.library.ui.libraryswiper.TabNavigationController
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.view.ConfigurableScrollingViewBehavior
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.UIUtils
import io.reactivex.disposables.CompositeDisposable

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class LibrarySwiperFragment : Fragment(), TabVisibility {
    private val insetsViewModel: InsetsViewModel by activityViewModels()

    /**
     * Assigned only in createViewPagerViewController after all its early returns pass, and reset
     * to null in onDestroyView.
     */
    private var viewPager: ViewPager? = null
    private var appBar: AppBarLayout? = null
    private var tabs: List<String>? = null
    private var librarySwiperViewController: LibrarySwiperViewController? = null
    private val localeContext: LocaleContext = Provider.static.localeContext
    private val appLogoProvider = AppLogoProvider()
    private val disposeBag = CompositeDisposable()

    @Suppress("DEPRECATION")
    private val userProfile: UserProfile = Provider.static.userProfile

    /**
     * Set when the tab becomes visible while no controller exists yet. Cleared only once
     * onSwiperDidAppear has actually been delivered.
     */
    private var pendingOnTabDidBecomeVisible: Boolean = false

    /**
     * We have to manually add bottom margin to the pinned view. We do have CoordinatorLayout at the hierarchy and in
     * that case easiest way to attach a pinned view is using a Behaviour. The problem is that if we attach it directly
     * to the pager with dependsOn however the will be a conflict. There is already existing dependency that should pin
     * the app bar.
     */
    private fun adjustBottomPinnedViewBehavior(viewPager: ViewPager, dependency: View) {
        // Only direct children of the pager are searched, each through its own subtree. The margin
        // equals the dependency's bottom coordinate: an app bar whose bottom is at 168 px gives a
        // 168 px bottom margin.
        for (view in viewPager.children) {
            this.findBottomPinnedView(view)?.let { pinnedView ->
                val layoutParam = pinnedView.layoutParams as? FrameLayout.LayoutParams
                layoutParam?.bottomMargin = dependency.bottom

                pinnedView.layoutParams = layoutParam
            }
        }
    }

    /**
     * That will accomplish the same goal as [adjustBottomPinnedViewBehavior] but instead of setting a margin it
     * ask [CoordinatorLayout] to handle this dependency and this way we can be sure that we will only made a conflict
     * with a single behaviour. Unfortunately due to architecture of material [AppBarLayout] we have to listen to
     * [onLayoutChangeListener] to make it working correctly.
     */
    private fun adjustBottomPinnedViewMarginIfNeeded(): Boolean {
        // Each guard returns false when a required view or params type is missing. Both callers in
        // this file ignore the result.
        val viewPager = this.viewPager ?: return false

        val layoutParams = viewPager.layoutParams as? CoordinatorLayout.LayoutParams ?: return false
        val coordinatorLayout = viewPager.parent as? CoordinatorLayout ?: return false
        val appBar = this.appBar ?: return false
        val pinnedView = findBottomPinnedView(viewPager) ?: return false
        val pinnedViewLayoutParams = pinnedView.layoutParams as? FrameLayout.LayoutParams ?: return false

        // Only a visible, already measured pinned view is adjusted. The gravity check is exact, so
        // BOTTOM combined with a horizontal gravity does not match.
        if (pinnedView.visibility != View.VISIBLE || pinnedView.height == 0 || pinnedViewLayoutParams.gravity != Gravity.BOTTOM) {
            return false
        }

        // Re-runs the pager behavior's dependency callback with the app bar as the dependency, as
        // if the app bar had just changed.
        layoutParams.behavior?.onDependentViewChanged(coordinatorLayout, viewPager, appBar)
        return true
    }

    private val onLayoutChangeListener = object: View.OnLayoutChangeListener {
        // The adjustment can itself cause another layout pass, so this flag skips every second
        // call. Calls alternate between adjust, skip, adjust, whether or not the adjustment did
        // anything, which stops a layout loop.
        private var didJustModifyLayout = false

        override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            if (!didJustModifyLayout) {
                this@LibrarySwiperFragment.adjustBottomPinnedViewMarginIfNeeded()
                this.didJustModifyLayout = true
            } else {
                this.didJustModifyLayout = false
            }
        }
    }

    private val toolbarAdjustingPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) { }
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Runs on every scroll frame, so a pinned view on a page that is sliding into view is
            // adjusted while it moves.
            adjustBottomPinnedViewMarginIfNeeded()
        }

        override fun onPageSelected(position: Int) { }
    }

    /**
     * Returns null before any listener or behavior is attached if the fragment manager, context,
     * tabs or root view is unavailable.
     */
    private fun createViewPagerViewController(viewPager: ViewPager, hideHeaderOnScroll: Boolean): LibrarySwiperViewController? {
        val fragmentManager = CompatUtils.getCompatFragmentManager(this) ?: return null
        val context = this.context ?: return null
        val tabs = this.tabs ?: return null
        val view = this.view ?: return null

        // When there is no app config, all three special tabs fall back to SpecialTabConfig(null,
        // 0).
        val specialTabsConfig = this.userProfile.appConfig?.specialTabsConfiguration ?: SpecialTabsConfiguration(
            bookmarks = SpecialTabConfig(null, 0),
            downloads = SpecialTabConfig(null, 0),
            settings = SpecialTabConfig(null, 0),
        )

        val slidingTabLayout = view.findViewById<SlidingTabLayout>(R.id.m_sliding_tabs)
        val menuTabNavigator: MenuTabNavigator? = view.findViewById(R.id.m_tabs_menu_drawer)
        val appLogoView: ImageView? = view.findViewById(R.id.m_app_logo)

        // Always set logo position to LEFT for WITH_BUTTONS navigation mode
        val appLogoPosition = if (this.navigationMode() == NavigationMode.WITH_BUTTONS) {
            AppLogoPosition.LEFT
        } else {
            this.userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
        }

        // The controller calls this with its adapter to build the tab navigation that drives the
        // pager.
        val createPageScroller = { librarySwiperPagerAdapter: LibraryPageAdapter ->
            LibraryPageScroller(viewPager, librarySwiperPagerAdapter)
            TabNavigationController(context, slidingTabLayout, menuTabNavigator, appLogoView, LibraryPageScroller(viewPager, librarySwiperPagerAdapter), appLogoPosition, appLogoProvider, this.navigationMode())
        }

        viewPager.addOnPageChangeListener(this.toolbarAdjustingPageChangeListener)
        val layoutParams = viewPager.layoutParams as? CoordinatorLayout.LayoutParams
        // The behavior is replaced only when the pager sits directly in a CoordinatorLayout. The
        // pinned-view margin callback is passed only when the header hides on scroll.
        layoutParams?.behavior = ConfigurableScrollingViewBehavior(
            context,
            null,
            viewPager,
            if (hideHeaderOnScroll) ({ adjustBottomPinnedViewBehavior(viewPager, it) }) else null
        )
        viewPager.layoutParams = layoutParams

        // Every layout inflated in onCreateView must contain R.id.appbar, or this throws.
        val appBar = view.findViewById<AppBarLayout>(R.id.appbar)!!
        this.viewPager = viewPager
        this.appBar = appBar

        // Added after viewPager and appBar are stored, so the first layout callback can find them.
        viewPager.addOnLayoutChangeListener(this.onLayoutChangeListener)
        // Passes null to groupIdOrDefault when no group name was given to create.
        val userTabs = arguments?.getString(TAB_GROUP_NAME_KEY).groupIdOrDefault()
        return LibrarySwiperViewController(viewPager, appBar, localeContext, tabs, userTabs, userProfile, fragmentManager, context, specialTabsConfig,
            createPageScroller)
    }

    /**
     * When both views exist, the delete toolbar is returned instead of the sticky container.
     */
    private fun findBottomPinnedView(rootView: View): View? {
        // Search for toolbar first as it has higher priority
        val toolbarView = rootView.findViewById<View>(R.id.m_delete_items_toolbar)
        return toolbarView ?: rootView.findViewById(R.id.m_sticky_view_container)
    }

    /**
     * Falls back to AUTO when there is no app config or it gives no mode.
     */
    private fun navigationMode(): NavigationMode =
        this.userProfile.appConfig?.getNavigationMode() ?: NavigationMode.AUTO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        tabs = arguments?.getStringArrayList(TAB_IDS_KEY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val useCompactTabNavigator = resources.getBoolean(R.bool.m_use_compact_tab_navigator)

        return when (this.navigationMode()) {
            NavigationMode.TABBED -> inflater.inflate(R.layout.m_library_swiper, container, false)
            NavigationMode.MENU -> inflater.inflate(R.layout.m_library_swiper_compact, container, false)
            NavigationMode.WITH_BUTTONS -> inflater.inflate(R.layout.m_library_swiper_buttons, container, false)
            // AUTO uses the compact layout only when the resource flag is true and a logo drawable
            // for the menu navigator exists. If either is missing, the tabbed layout is used.
            NavigationMode.AUTO -> if (useCompactTabNavigator && appLogoProvider.appLogoDrawableForMenuTabNavigator != null) {
                inflater.inflate(R.layout.m_library_swiper_compact, container, false)
            } else {
                inflater.inflate(R.layout.m_library_swiper, container, false)
            }
        }
    }

    override fun onDestroy() {
        // Disposing in onDestroy makes the bag unusable; the view-level teardown only clears it.
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Clearing rather than disposing lets the bag take new subscriptions if the view is
        // created again.
        disposeBag.clear()
        viewPager?.removeOnPageChangeListener(this.toolbarAdjustingPageChangeListener)
        viewPager = null
        appBar = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        librarySwiperViewController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Replays a visibility signal that arrived before the controller existed. If the
        // controller is still null, the flag simply stays set.
        if (pendingOnTabDidBecomeVisible) {
            onTabVisibilityChanged(true)
        }
        librarySwiperViewController?.onResume()
    }

    /**
     * When isVisible is false and there is no controller, nothing happens and any pending flag is
     * kept.
     */
    override fun onTabVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            val lsvc = librarySwiperViewController
            if (lsvc != null) {
                lsvc.onSwiperDidAppear()
                pendingOnTabDidBecomeVisible = false
            } else {
                pendingOnTabDidBecomeVisible = true
            }
        } else {
            librarySwiperViewController?.onSwiperDidDisappear()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val appConfig = userProfile.appConfig
        // A missing config means the header stays in place while scrolling.
        val shouldHideHeaderOnScroll = appConfig?.hideHeaderOnScroll ?: false

        val topBar: ViewGroup? = view.findViewById(R.id.library_top_bar)
        topBar?.let { UIUtils.enableHideBarOnScroll(it, shouldHideHeaderOnScroll, true) }
        // The top bar is built here only for WITH_BUTTONS. The subscription returned by
        // manageMiniplayer lives until the view is destroyed.
        if (navigationMode() == NavigationMode.WITH_BUTTONS) {
            val topBarConfig = userProfile.appConfig?.topBarConfig
            manageMiniplayer(
                setupTopBarInView(
                    view = view,
                    config = topBarConfig,
                    buttons = topBarConfig.frontSectionButtons(),
                    titleMode = TopBarTitleMode.Logo(
                        logoPosition = userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
                    ),
                )
            ).disposeIn(disposeBag)
        }

        // Every inflated layout must contain R.id.m_viewpager, or this throws.
        val viewPager = view.findViewById<ViewPager>(R.id.m_viewpager)!!
        // Relies on onCreate having already read the tab ids from the arguments.
        librarySwiperViewController = createViewPagerViewController(viewPager, shouldHideHeaderOnScroll)

        // Keep the top bar clear of the system window insets
        insetsViewModel.insets
            .onEach { insets ->
                topBar?.updatePadding(top = insets.top)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    companion object {
        private const val TAB_IDS_KEY = "TAB_IDS_KEY"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * tabGroupArgument may be null. In that case the group id later falls back to
         * groupIdOrDefault's default.
         */
        fun create(tabs: ArrayList<String>, tabGroupArgument: String?): LibrarySwiperFragment =
                LibrarySwiperFragment().apply {
                    arguments = Bundle().apply {
                        putStringArrayList(TAB_IDS_KEY, tabs)
                        putString(TAB_GROUP_NAME_KEY, tabGroupArgument)
                    }
                }
    }

}
