/*
 * Fills the bottom and top bars from the tabs list and shows one tab at a time in the container,
 * keeping one TabFragment per tab that is found again by a tag built from the tab's id. Selections
 * in either bar and outside calls all go through switchToTab. It hides the other tabs' fragments,
 * adds or shows the target's, then tells TabVisibility roots and the listener. Call onDestroyView
 * when the bars' views go away.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.view.Menu
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.tabs.TabLayout

/**
 * Shows one of the tabs in the container view: each tab lives in its own TabFragment, which is
 * made the first time the tab is chosen and then hidden and shown as the user switches, so every
 * tab keeps its screens. The tab bar is a bottom navigation bar, a top tab layout, or both.
 */
class TabBarController(
    private val activity: Activity,
    private val fragmentManager: FragmentManager,
    private var bottomTabBar: BottomNavigationView?,
    private var topTabBar: TabLayout?,
    private val containerViewId: Int,
    private val tabs: List<ITab>,
    initialTab: ITab,
    private var tabSelectionListener: TabSelectionListener?,
    showLabels: Boolean,
) {
    interface TabSelectionListener {
        fun onTabSelected(activity: Activity, tab: ITab)
    }

    var currentTab: ITab? = null
        private set

    private val topTabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            // The position maps into tabs because the top bar's tabs were added in list order; a
            // position past the end is ignored.
            tabs.getOrNull(tab.position)?.let { switchToTab(it) }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) = Unit

        override fun onTabReselected(tab: TabLayout.Tab) = Unit
    }

    init {
        bottomTabBar?.let { bar ->
            bar.menu.clear()
            // The tab's id becomes the menu item id, so the selection listener and
            // checkTabBarState find items by id.
            tabs.forEachIndexed { index, tab ->
                val item = bar.menu.add(Menu.NONE, tab.id, index, title(tab))
                icon(tab)?.let { item.icon = it }
            }
            bar.labelVisibilityMode = if (showLabels) {
                NavigationBarView.LABEL_VISIBILITY_LABELED
            } else {
                NavigationBarView.LABEL_VISIBILITY_UNLABELED
            }
            bar.setOnItemSelectedListener { item ->
                tabs.firstOrNull { it.id == item.itemId }?.let { switchToTab(it) }
                true
            }
        }
        topTabBar?.let { bar ->
            bar.removeAllTabs()
            tabs.forEach { tab -> bar.addTab(bar.newTab().setText(title(tab)).setIcon(icon(tab))) }
            bar.addOnTabSelectedListener(topTabListener)
        }
        // Runs last, so both bars already hold their items and listeners when the first tab is
        // marked.
        switchToTab(initialTab)
    }

    fun hasTab(tab: ITab): Boolean = tabs.any { it.id == tab.id }

    /** Shows the tab, tells the tab roots that care which one is visible, and the listener. */
    fun switchToTab(tab: ITab) {
        val target = tabs.firstOrNull { it.id == tab.id } ?: return
        // Choosing the visible tab again only resyncs the bars. This also ends the round trip when
        // select() in checkTabBarState calls back into this method.
        if (currentTab?.id == target.id && tabFragment(target)?.isHidden == false) {
            checkTabBarState()
            return
        }
        val previous = currentTab
        currentTab = target

        val transaction = fragmentManager.beginTransaction()
        tabs.filter { it.id != target.id }.forEach { other -> tabFragment(other)?.let { transaction.hide(it) } }
        val existing = tabFragment(target)
        if (existing == null) {
            // The factory is set before adding, because TabFragment makes its root in
            // onViewCreated.
            val fragment = TabFragment().also { it.rootFragmentFactory = target::fragment }
            transaction.add(containerViewId, fragment, tag(target))
        } else {
            existing.rootFragmentFactory = target::fragment
            transaction.show(existing)
        }
        // Committed at once so that tabFragment and rootFragment below see the new fragments;
        // state loss is allowed so a switch after the state was saved doesn't throw.
        transaction.commitNowAllowingStateLoss()

        previous?.let { (tabFragment(it)?.rootFragment as? TabVisibility)?.onTabVisibilityChanged(false) }
        (tabFragment(target)?.rootFragment as? TabVisibility)?.onTabVisibilityChanged(true)

        checkTabBarState()
        tabSelectionListener?.onTabSelected(activity, target)
    }

    fun popAllTabsToRoot() {
        tabs.forEach { tabFragment(it)?.popToRoot() }
    }

    /** Makes the tab bars show the current tab as selected. */
    fun checkTabBarState() {
        val tab = currentTab ?: return
        bottomTabBar?.menu?.findItem(tab.id)?.let { item -> if (!item.isChecked) item.isChecked = true }
        topTabBar?.let { bar ->
            val index = tabs.indexOfFirst { it.id == tab.id }
            // Selecting only on a change matters, since select() fires topTabListener and so
            // switchToTab.
            if (index >= 0 && bar.selectedTabPosition != index) bar.getTabAt(index)?.select()
        }
    }

    fun onDestroyView() {
        bottomTabBar?.setOnItemSelectedListener(null)
        topTabBar?.removeOnTabSelectedListener(topTabListener)
        bottomTabBar = null
        topTabBar = null
        tabSelectionListener = null
    }

    private fun tabFragment(tab: ITab): TabFragment? = fragmentManager.findFragmentByTag(tag(tab)) as? TabFragment

    private fun tag(tab: ITab) = "richie-tab-${tab.id}"

    /**
     * The local title wins, then the string resource; a tab with neither gets an empty title.
     */
    private fun title(tab: ITab): CharSequence =
        tab.localInfo?.title ?: tab.identifierInfo?.let { activity.getString(it.titleId) } ?: ""

    private fun icon(tab: ITab) =
        tab.localInfo?.icon ?: tab.identifierInfo?.let { activity.getDrawable(it.iconId) }
}
