/*
 * Runs one swipeable library "swiper": it binds a ViewPager to a LibraryPageAdapter, feeds the
 * adapter the tab configurations that TabConfigurationProvider reports, and lets tab bar, page
 * trackers and navigation requests move between pages. Page selection is remembered per group name
 * in a map shared by all instances, so a controller rebuilt for the same group returns to the last
 * selected page. Kotlin runs the property initializers and init blocks top to bottom, so their
 * order matters: the adapter is attached before the navigation controller is set up and before the
 * stored page is restored. The host must call onResume/onPause and
 * onSwiperDidAppear/onSwiperDidDisappear so that scrolling requests and visibility reporting reach
 * this controller only while it is active.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabConfigurationProvider
import fi.selbenix.maggio.library.ui.AutomaticNavigationController
import fi.selbenix.maggio.library.ui.ContainerVisibilityListener
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackers
import fi.selbenix.maggio.library.ui.IssueViewDisplayer
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.LibraryViewPagerEventWriter
import fi.selbenix.maggio.library.ui.SwiperScroller
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.util.LocaleContext
import java.lang.ref.WeakReference
import java.util.UUID

internal class LibrarySwiperViewController(
    private val viewPager: ViewPager,
    private val appBar: AppBarLayout,
    private val localeContext: LocaleContext,
    private val tabs: List<String>,
    private val groupName: String,
    private val userProfile: UserProfile,
    fragmentManager: FragmentManager,
    private val context: Context,
    private val specialTabsConfiguration: SpecialTabsConfiguration,
    tabNavigationControllerFactory: (LibraryPageAdapter) -> TabNavigationController?
) : TabConfigurationProvider.UpdateListener, FrontTabTracker.Listener, SwiperScroller {
    /**
     * Receives the selected position, the swiper's visibility and each tab configuration update,
     * so it can report which section front is showing.
     */
    private val sectionFrontSelectionReporter = SectionFrontSelectionReporter(
        tabs,
        Provider.static.sectionFrontVisibilityTracker
    )
    private val frontSectionChangeNotifier = Provider.static.frontSectionChangeNotifier

    /**
     * Starts as every requested tab and, after each configuration update, keeps only tabs that
     * have a configuration, in their original order.
     */
    private var visibleTabs: List<String> = tabs

    init {
        // Keeps a position already stored for this group, so a recreated controller does not
        // forget the earlier selection.
        if (!selectedPagePosition.containsKey(groupName)) {
            selectedPagePosition[groupName] = UNSELECTED_TAB_POSITION
        }
    }

    private val libraryPageAdapter = LibraryPageAdapter(
        localeContext = localeContext,
        fm = fragmentManager,
        context = context,
        listener = object : LibraryPageAdapter.Callbacks {
            // Reads tabNavigationController, which is declared below; the safe call makes this a
            // no-op while it is null.
            override fun onPagesChanged(reset: Boolean) {
                tabNavigationController?.setViewPager(viewPager)
                // A reset clears the remembered page, so the next appearance reports page 0
                // instead of a position that may no longer exist.
                if (reset) {
                    selectedPagePosition[groupName] = UNSELECTED_TAB_POSITION
                    viewPager.setCurrentItem(0, false)
                }
            }
        },
        groupId = groupName,
        isEditionsEnabled = userProfile.appConfig?.isEditionsSdkEnabled ?: false
    )

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        // Stores the page for the group and expands the app bar, so a collapsed bar does not stay
        // hidden on the new page.
        override fun onPageSelected(position: Int) {
            sectionFrontSelectionReporter.setSelectedTab(position)
            selectedPagePosition[groupName] = position
            appBar.setExpanded(true)
        }
    }

    init {
        viewPager.adapter = libraryPageAdapter
    }

    /**
     * The controller is passed as a WeakReference, so the provider's reference alone does not keep
     * this controller alive.
     */
    private val tabConfigurationProvider = TabConfigurationProvider(
        userProfile,
        WeakReference(this),
        tabs
    )
    private var tabNavigationController: TabNavigationController? =
        tabNavigationControllerFactory(libraryPageAdapter)

    init {
        tabNavigationController?.setup(
            titleProvider = tabTitleProvider(),
            viewPager = viewPager,
            onPageChangeListener = pageChangeListener,
            uiConfig = userProfile.uiConfiguration,
            noBottomPadding = hideTabs()
        )

        // Replaces any tracker stored under this group with a fresh one whose changes arrive in
        // onFrontTabChanged.
        FrontTabTrackers.set(groupName, FrontTabTracker().apply {
            addListener(this@LibrarySwiperViewController)
        })

        viewPager.addOnPageChangeListener(frontSectionChangeNotifier)

        // Elvis binds tighter than the comparison, so this reads (it ?: 0) > 0: a stored 3 jumps
        // to page 3 without animation, while 0, -1 or a missing entry leaves the pager where it
        // is.
        selectedPagePosition[groupName].takeIf { it ?: 0 > 0 }?.run {
            viewPager.setCurrentItem(this, false)
        }
    }

    private val libraryViewPagerEventWriter = LibraryViewPagerEventWriter(tabConfigurationProvider)

    init {
        viewPager.addOnPageChangeListener(libraryViewPagerEventWriter)
    }

    /**
     * With the threshold of 2, a single tab (or none) hides the tab bar.
     */
    private fun hideTabs(): Boolean = tabs.size < TABS_THRESHOLD

    /**
     * A hidden bar still needs a provider, so it gets one entry with an empty title and a
     * transparent image.
     */
    private fun tabTitleProvider(): TabTitleProvider = if (hideTabs()) {
        object : TabTitleProvider {
            override fun getTitle(position: Int): String {
                return ""
            }

            override fun getTitleView(position: Int): View =
                ImageView(context).apply {
                    setImageDrawable(ColorDrawable(Color.TRANSPARENT))
                }

            override fun getCount(): Int = 1

            override fun getTabGroup(position: Int): TabGroup {
                return TabGroup.TAB_GROUP_CENTER
            }
        }
    } else {
        libraryPageAdapter.tabTitleProvider
    }

    /**
     * Looks up the id in visibleTabs rather than asking the adapter; an unknown id gives -1 and is
     * ignored.
     */
    override fun onFrontTabChanged(tabId: String) {
        val position = visibleTabs.indexOf(tabId)
        if (position > -1) {
            viewPager.currentItem = position
        }
    }

    /**
     * Registration by group name means only resumed swipers can receive automatic navigation
     * scroll requests.
     */
    fun onPause() {
        AutomaticNavigationController.swiperScrollers.remove(groupName)
    }

    fun onResume() {
        AutomaticNavigationController.swiperScrollers[groupName] = this
        (viewPager.adapter as? LibraryPageAdapter)?.getFragmentAt(viewPager.currentItem)?.onResume()
    }

    fun onSwiperDidAppear() {
        tabNavigationController?.setTabBarVisible(!hideTabs())
        // Maps the stored value to a page: -1 becomes 0, a missing key passes null through let and
        // the elvis makes it 0, and 2 stays 2.
        libraryViewPagerEventWriter.onPageSelected(
            selectedPagePosition[groupName].let { if (it != UNSELECTED_TAB_POSITION) it else 0 }
                ?: 0
        )
        sectionFrontSelectionReporter.setSwiperIsVisible(true)
        (libraryPageAdapter.getFragmentAt(viewPager.currentItem) as? ContainerVisibilityListener)?.onContainerAppeared()
    }

    fun onSwiperDidDisappear() {
        sectionFrontSelectionReporter.setSwiperIsVisible(false)
        (libraryPageAdapter.getFragmentAt(viewPager.currentItem) as? ContainerVisibilityListener)?.onContainerDisappeared()
    }

    override fun onTabConfigurationUpdated(tabConfigurations: Array<TabConfiguration>?) {
        // No configurations (no app config yet) show no tabs.
        val tabConfigurations = tabConfigurations ?: emptyArray()
        libraryPageAdapter.setTabConfigurations(
            tabConfigurations = tabConfigurations,
            specialTabConfigurations = specialTabsConfiguration
        )

        visibleTabs = tabs.filter { id -> tabConfigurations.map { it.identifier }.contains(id) }

        RichieErrorReporting.addBreadcrumb("Found ${tabConfigurations.size} tab configurations for swiper with $groupName as group id")
        // Stores the configurations under the group name so they can be read outside this
        // controller.
        CurrentTabListHolder.tabsConfiguration[groupName] = tabConfigurations
        sectionFrontSelectionReporter.setTabConfigurations(tabConfigurations)
    }

    /**
     * Unlike onFrontTabChanged, this asks the adapter for the position and scrolls with animation.
     */
    override fun showTabFor(tabId: String) {
        libraryPageAdapter.getItemPosition(tabId).let { position ->
            if (position == PagerAdapter.POSITION_NONE) {
                Log.warn("No position for tab identifier: $tabId")
                return
            }
            viewPager.setCurrentItem(position, true)
        }
    }

    /**
     * The callback gets false at once when the tab is unknown or its page cannot display issues;
     * otherwise it is handed to the page's scrollToDisplayIssue after the delay.
     */
    override fun showTabFor(
        tabId: String,
        scrollingToId: UUID,
        callback: (Boolean) -> Unit
    ) {
        val position = libraryPageAdapter.getItemPosition(tabId)

        if (position == PagerAdapter.POSITION_NONE) {
            Log.warn("No position for tab identifier: $tabId")
            callback(false)
            return
        }

        viewPager.setCurrentItem(position, true)

        // instantiateItem returns the page object for the position, which is then checked for the
        // issue-display interface.
        val fragment = libraryPageAdapter.instantiateItem(viewPager, position)

        if (fragment is IssueViewDisplayer) {
            // Waits WAIT_FOR_TAB_SWITCH_ANIMATION milliseconds on the main looper so the animated
            // page switch above can run before the scroll.
            AndroidVersionUtils.mainLooperHandler().postDelayed(WAIT_FOR_TAB_SWITCH_ANIMATION) {
                fragment.scrollToDisplayIssue(
                    identifier = scrollingToId.toString(),
                    didHandle = callback
                )
            }
        } else {
            callback(false)
        }
    }

    companion object {
        private const val WAIT_FOR_TAB_SWITCH_ANIMATION = 250L

        private const val UNSELECTED_TAB_POSITION = -1

        private const val TABS_THRESHOLD = 2
        /**
         * Companion state, so one map holds the last selected page of every group for as long as
         * the class is loaded.
         */
        private var selectedPagePosition: MutableMap<String, Int> = LinkedHashMap()
    }
}
