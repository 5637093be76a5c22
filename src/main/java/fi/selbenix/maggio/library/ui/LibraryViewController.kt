/*
 * Hosts the library screen's bottom tabs: it turns the optional tab groups (or, without groups,
 * all tab configurations) into ITab objects and hands them to a TabBarController that shows them
 * in the library content view. The last selected tab index lives in a companion field, so it is
 * written by onTabSelected and read back when the next controller is built. showProduct and
 * showTab find the group that contains a tab identifier, select that group in the bottom bar, and
 * then let the swiper scroller registered for that group under AutomaticNavigationController
 * scroll to the tab.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.books.BooksContainerFragment
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration

import java.util.ArrayList
import java.util.UUID

class LibraryViewController(
    activity: Activity,
    fragmentManager: FragmentManager,
    private val bottomTabBar: BottomNavigationView,
    bottomTabBarConfiguration: BottomTabBarConfiguration,
    private val tabConfigs: List<TabConfiguration>,
    private val tabGroups: List<TabGroupConfig>?,
    private val containsIssues: Boolean)
        : TabBarController.TabSelectionListener {

    private var tabBarController: TabBarController

    internal val assetPack
        get() = Provider.static.assetPackProvider.assetPack

    private val bookmarksProvider
        get() = Provider.async?.bookmarksProvider

    private val fragmentPresenter: FragmentPresenter?
        get() = Provider.fragmentPresenter.value

    companion object {
        /**
         * Shared by every instance, so a recreated controller reopens the tab that was last
         * selected.
         */
        private var tabIndex = 0
    }

    init {
        val tabs = tabsFromGroups()
        // The stored index can come from a controller with more tabs; e.g. 3 saved while only 2
        // groups now exist falls back to 0, which is always valid because the single-tab fallback
        // still yields one tab.
        if (tabIndex !in tabs.indices) tabIndex = 0
        tabBarController = TabBarController(activity, fragmentManager, bottomTabBar, null, R.id.m_library_content_view, tabs, tabs[tabIndex], this, true)

        // Without tab groups there is just one tab, so the bar is hidden instead of configured.
        if (tabGroups == null) {
            bottomTabBar.visibility = View.GONE
        } else {
            bottomTabBarConfiguration.configureBottomTabBar(bottomTabBar)
        }
    }

    /**
     * Builds one tab holding every configured identifier, then adds pseudo-tabs in a fixed order;
     * e.g. configs [a, b] with issues and a bookmarks provider give [a, b, _bookmarks_,
     * _downloads_, _settings_], and without issues just [a, b, _settings_].
     */
    private fun singleTabFromTabConfigs(): List<ITab> {
        val mutableTabs = tabConfigs.map { it.identifier }.toMutableList()
        if (bookmarksProvider != null && containsIssues) {
            mutableTabs.add("_bookmarks_")
        }
        if (containsIssues) {
            mutableTabs.add("_downloads_")
        }
        mutableTabs.add("_settings_")
        val tab = SingleTabFromTabConfigsTab(mutableTabs)
        return listOf<ITab>(tab)
    }

    private fun tabsFromGroups(): List<ITab> {
        val tabGroups = tabGroups
            ?: return singleTabFromTabConfigs()
        // Each group becomes a tab whose id is its list position; showProduct and showTab rely on
        // this when they set the bar's selectedItemId to the group index.
        return tabGroups.mapIndexed() { index, tabGroup -> object : ITab {
                override val identifierInfo: ITab.IdentifierInfo?
                    get() = null

                override val id: Int
                    get() = index

                // A new fragment is created on each call, chosen by the group type; a missing tab
                // or books list becomes an empty list.
                override fun fragment(): Fragment {
                    return when (tabGroup.type) {
                        TabGroupConfig.Type.GROUP -> LibrarySwiperFragment.create(
                            tabs = tabGroup.tabs
                                ?: ArrayList(),
                            tabGroupArgument = tabGroup.name)
                        TabGroupConfig.Type.EDITABLE_FEED -> LocalNews3000Fragment.create(tabGroup.name)
                        TabGroupConfig.Type.SEARCH -> SearchNewsFragment.create(
                            urlSearchTemplate = tabGroup.searchBaseUrl!!,
                            tabGroupName = tabGroup.name)
                        TabGroupConfig.Type.BOOKS -> BooksContainerFragment.create(tabGroup.booksTabs
                            ?: emptyList())
                    }
                }

                // Evaluated once when the tab object is built; if there is no asset pack or no
                // drawable for the icon, a transparent ColorDrawable is used instead.
                override val localInfo: ITab.LocalInfo = ITab.LocalInfo(tabGroup.name, assetPack?.getDrawable(tabGroup.icon) ?: ColorDrawable(0))
            }
        }
    }

    fun onDestroyView() {
        tabBarController.onDestroyView()
    }

    override fun onTabSelected(activity: Activity, tab: ITab) {
        // Only the index is stored; init checks it against the tab list before using it.
        tabIndex = tab.id
    }

    fun showProduct(productId: String, scrollToId: UUID, callback: (Boolean) -> Unit) {
        // The first configuration in list order wins if it matches the product through its single
        // tag, its tag list or its secondary tag list.
        val tabConfigEntry = tabConfigs.firstOrNull { tabConfiguration ->
            tabConfiguration.productTag == productId
                    || tabConfiguration.productTags?.contains(productId) == true
                    || tabConfiguration.secondaryProductTags?.contains(productId) == true
        }
        val tabIdentifier = tabConfigEntry?.identifier
        if (tabIdentifier != null) {
            // Only groups that list the identifier match; when none does, tabGroup stays null, the
            // bar selection is left as it is, and the scroller key is taken from groupIdOrDefault
            // on null.
            val tabGroup = tabGroups?.firstOrNull { it.tabs?.contains(tabIdentifier) == true }
            if (tabGroup != null) {
                bottomTabBar.selectedItemId = tabGroups?.indexOf(tabGroup) ?: 0
            }
            val groupName = tabGroup?.name.groupIdOrDefault()
            val swiperScroller = AutomaticNavigationController.swiperScrollers[groupName]
            if (swiperScroller != null) {
                // The scroller is expected to report success through the callback; every other
                // path reports false at once.
                swiperScroller.showTabFor(tabIdentifier, scrollToId, callback)
            } else {
                callback(false)
            }
        } else {
            callback(false)
        }
    }

    fun showTab(tabId: String) {
        // When a presenter is available, popToRoot is called before switching tabs.
        fragmentPresenter?.popToRoot()

        val tabGroup = tabGroups?.firstOrNull { it.tabs?.contains(tabId) == true }
        if (tabGroup != null) {
            bottomTabBar.selectedItemId = tabGroups?.indexOf(tabGroup) ?: 0
        }
        val groupName = tabGroup?.name.groupIdOrDefault()
        val swiperScroller = AutomaticNavigationController.swiperScrollers[groupName]
        // Unlike showProduct, this gives no result, and nothing happens when no scroller is
        // registered for the group.
        swiperScroller?.showTabFor(tabId)
    }
}
