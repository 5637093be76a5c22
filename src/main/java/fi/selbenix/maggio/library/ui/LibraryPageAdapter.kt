/*
 * Builds the pages and tab headers of a library pager from an array of tab configurations plus
 * optional settings for the bookmarks, downloads and settings tabs. setTabConfigurations stores
 * both, triggers notifyDataSetChanged and reports to the Callbacks listener whether the pages
 * changed. The pager then asks getItem for fragments, which createFragment picks by the reserved
 * identifiers or by whichever tab-configuration fields are set. getItemPosition decides after each
 * refresh whether an existing fragment keeps its page. Created fragments are kept by position so
 * getFragmentAt can return them, and tabTitleProvider serves titles, tab groups and header views
 * from the same configuration.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragment
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragmentConfig
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductFragment
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragment
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.util.LocaleContext

import java.util.Arrays

public class LibraryPageAdapter(
    private val localeContext: LocaleContext,
    fm: FragmentManager,
    private val context: Context,
    private val listener: Callbacks,
    private val groupId: String,
    private var isEditionsEnabled: Boolean
) : FragmentStatePagerAdapter(fm) {

    /**
     * Null until the first setTabConfigurations call; while null the adapter reports zero pages
     * and every lookup falls back to an empty title, POSITION_NONE or the centre group.
     */
    private var tabConfigurations: Array<TabConfiguration>? = null
    /**
     * Grows by the previous page count on each setTabConfigurations call that changes the pages.
     */
    private var itemIdentifierStart: Int = 0
    /**
     * Holds the fragments that getItem created, keyed by page position; destroyItem removes them
     * again.
     */
    private val registeredFragments = SparseArray<Fragment>()
    private var specialTabConfigurations: SpecialTabsConfiguration? = null

    /**
     * Stays true only until the first setTabConfigurations call, so the initial configuration is
     * never reported to the listener as a change.
     */
    private var firstTabsSet = true

    public interface Callbacks {
        fun onPagesChanged(pagesChanged: Boolean)
    }

    /**
     * Asks the pager to re-query count and positions without changing the stored configuration.
     */
    public fun clear() {
        try {
            notifyDataSetChanged()
        } catch (e: IllegalStateException) {
            // Failures to notify are ignored
        }
    }

    /**
     * Unregisters the fragment at this position after the base class has destroyed it, so
     * getFragmentAt does not return a destroyed page.
     */
    override fun destroyItem(container: ViewGroup, index: Int, obj: Any) {
        super.destroyItem(container, index, obj)
        registeredFragments.remove(index)
    }

    override fun getCount(): Int {
        val tabConfigurations = this.tabConfigurations
        if (tabConfigurations != null) {
            return tabConfigurations.size
        }
        return 0
    }

    /**
     * Returns null for positions never created, already destroyed, or filled by the empty
     * placeholder.
     */
    public fun getFragmentAt(position: Int): Fragment? {
        return registeredFragments.get(position)
    }

    /**
     * Only fragments actually built by createFragment are registered; the placeholder is not.
     */
    override fun getItem(index: Int): Fragment {
        val fragment = createFragment(index)
        if (fragment != null) {
            registeredFragments.put(index, fragment)
        }
        if (fragment == null) {
            // An empty placeholder fragment is returned when no fragment can be created for the position
            return Fragment()
        }
        return fragment
    }

    /**
     * The reserved identifiers are checked before the bounds check, and their titles come from the
     * special-tab settings when set, otherwise from the localized strings.
     */
    override fun getPageTitle(index: Int): CharSequence {

        if (positionIsBookmarks(index)) {
            return specialTabConfigurations?.bookmarks?.title
                ?: localeContext.getString(R.string.ui_tab_title_bookmarks)
        }

        if (positionIsDownloads(index)) {
            return specialTabConfigurations?.downloads?.title
                ?: localeContext.getString(R.string.ui_tab_title_downloads)
        }

        if (positionIsSettings(index)) {
            return (specialTabConfigurations?.settings?.title
                ?: localeContext.getString(R.string.ui_menu_title_settings))
        }

        val tabConfigurations = this.tabConfigurations ?: return ""

        if (index < 0 || index >= tabConfigurations.size) {
            Log.error("Postion out of tabConfigurations bound")
            return ""
        }

        if (tabConfigurations.size == 0) {
            return ""
        }

        return tabConfigurations[index].name ?: ""
    }

    /**
     * Linear search that returns the first position whose identifier matches, or POSITION_NONE
     * when no configurations are set or none match.
     */
    public fun getItemPosition(tabIdentifier: String): Int {
        val tabs = this.tabConfigurations ?: return POSITION_NONE

        for (i in tabs.indices) {
            val tab = tabs[i]
            if (tabIdentifier == tab.identifier) {
                return i
            }
        }

        return POSITION_NONE
    }

    /**
     * Called by the pager after notifyDataSetChanged: returning a position keeps the existing
     * fragment there, while POSITION_NONE makes the pager destroy it and call getItem again.
     */
    override fun getItemPosition(fragment: Any): Int {

        // The settings page is kept wherever the "_settings_" tab now sits, and dropped if that
        // tab was removed.
        if (fragment is SettingsPageFragment) {
            return indexOfFragmentById("_settings_")
        }

        val tabConfigurations = this.tabConfigurations ?: return POSITION_NONE

        if (tabConfigurations.size == 0) {
             Log.warn("asked for position of ProductsFragment when no products loaded?, fragment: $fragment")
             return POSITION_NONE
        }

        // The empty placeholder page has no tab configuration, so it is always dropped and
        // re-created.
        if (fragment.javaClass == Fragment::class.java) {
            return POSITION_NONE
        }

        // Every other non-settings page must implement TabConfigEquality; any other fragment
        // type throws here.
        if (fragment !is TabConfigEquality) {
            throw IllegalStateException("Fragment type not supported")
        }

        // The fragment carries the position it was created for; it is kept only if the
        // configuration now at that position still matches it.
        val position = fragment.position
        if (position >= tabConfigurations.size) {
            Log.warn("Fragment does not have an associated tab configuration")
            return POSITION_NONE
        }

        return if (fragment.matches(tabConfigurations[position])) {
            position
        } else {
            POSITION_NONE
        }
    }

    /**
     * The order of checks decides the page type when several fields are set: reserved identifiers
     * first, then mainProductTags, the news flag, URL content, productTags and finally a
     * springboard configuration. For example, a tab with both mainProductTags and productTags
     * becomes a latest-editions page. When nothing applies, null is returned and getItem
     * substitutes an empty fragment.
     */
    private fun createFragment(index: Int): Fragment? {
        if (positionIsBookmarks(index)) {
            return makeBookmarks()
        }

        if (positionIsDownloads(index)) {
            return makeDownloads()
        }

        if (positionIsSettings(index)) {
            return SettingsPageFragment.newInstance()
        }

        val tabConfigurations = this.tabConfigurations ?: return null

        val config = tabConfigurations[index]

        if (config.mainProductTags != null) {
            return makeLatestIssuesFragment(index, config)
        }

        if (config.isNewsTab) {
            return News3000Fragment.newInstance(
                index,
                config.newsFeedConfig,
                groupId,
                config.name
            )
        }

        // The analytics decorator is optional, and a null result from decorateUrl keeps the
        // undecorated URL.
        val urlContent = config.urlContent
        if (urlContent != null) {
            var url = urlContent.url.toString()

            val analyticsDecorator = UrlAnalyticsDecoratorHolder.decorator()
            if (analyticsDecorator != null) {
                url = analyticsDecorator.decorateUrl(url) ?: url
            }

            return WebFragment.createWebFragment(
                url,
                index,
                NavigationSource.SectionFront(config.name),
                false,
                urlContent.tokenFragmentKey,
                urlContent.requestToken
            )
        }

        val productTags = config.productTags
        if (productTags != null) {
            return makeProductFragment(index, productTags)
        }

        val springboardConfig = config.springboardConfig
        if (springboardConfig != null) {
            return makeSpringboardFragment(index, tabConfigurations, springboardConfig)
        }

        return null
    }

    private fun getAssetPack(): AssetPack? {
        val provider = Provider.static.assetPackProvider;
        return provider.assetPack
    }

    /**
     * For each springboard tag in order, the first tab whose productTags contain that tag is
     * added. For example, tags [a, b] with one tab tagged [a, b] produce two entries for that same
     * tab, and a tag that no tab carries adds nothing.
     */
    private fun getSpringboardTabs(config: SpringboardConfig, configurations: Array<TabConfiguration>): List<SpringboardTab> {
        val returnList = mutableListOf<SpringboardTab>()
        config.productTags.forEach { masterTag ->
            for (tab in configurations) {
                if (tab.productTags != null && tab.productTags.contains(masterTag)) {
                    returnList.add(SpringboardTab(tab.identifier, tab.productTags))
                    break
                }
            }
        }
        return returnList
    }

    /**
     * A special tab with a configured title gets a plain TextView, the same as an ordinary tab.
     * Otherwise it gets an icon, taken from the asset pack when that pack supplies the named image
     * and from the bundled drawable when it does not.
     */
    private fun getViewForIndex(index: Int): View {

        val resources = context.resources

        if (positionIsBookmarks(index)) {
            if (specialTabConfigurations?.bookmarks?.title != null) {
                return TextView(context)
            }

            val imageView = ImageView(context)

            val bookmarkIcon = getAssetPack()?.getDrawable("bookmark-tabbar-icon.png")
            if (bookmarkIcon != null) {
                imageView.setImageDrawable(bookmarkIcon)
                return imageView
            }

            imageView.setImageDrawable(
                ResourcesCompat.getDrawable(resources, R.drawable.ic_bookmark_black_24dp, null)
            )

            return imageView
        }

        if (positionIsDownloads(index)) {
            if (specialTabConfigurations?.downloads?.title != null) {
                return TextView(context)
            }

            val imageView = ImageView(context)

            val downloadIcon = getAssetPack()?.getDrawable("archive-tabbar-icon.png")
            if (downloadIcon != null) {
                imageView.setImageDrawable(downloadIcon)
                return imageView
            }

            imageView.setImageDrawable(
                ResourcesCompat.getDrawable(resources, R.drawable.ic_archive_black_24dp, null)
            )

            return imageView
        }

        if (positionIsSettings(index)) {

            if (specialTabConfigurations?.settings?.title != null) {
                return TextView(context)
            }

            val imageView = ImageView(context)

            val settingsIcon = getAssetPack()?.getDrawable("settings-tabbar-icon.png")
            if (settingsIcon != null) {
                imageView.setImageDrawable(settingsIcon)
                return imageView
            }

            imageView.setImageDrawable(
                ResourcesCompat.getDrawable(resources, R.drawable.ic_settings_black_24dp, null)
            )

            return imageView
        }

        return TextView(context)
    }

    /**
     * indexOfFirst returns -1 when nothing matches, which PagerAdapter would read as
     * POSITION_UNCHANGED, so it is mapped to POSITION_NONE.
     */
    private fun indexOfFragmentById(indexId: String): Int {
        val tabConfigurations = this.tabConfigurations ?: return POSITION_NONE

        var position = tabConfigurations
            .indexOfFirst {
                it.identifier == indexId
            }

        if (position == -1) position = POSITION_NONE

        return position
    }

    /**
     * This factory, and the other editions factories below, throw when editions are disabled
     * instead of returning a placeholder.
     */
    private fun makeBookmarks(): Fragment {
        if (!isEditionsEnabled) throw IllegalStateException("Editions SDK is not enabled")
        return EditionBookmarksFragment()
    }

    private fun makeDownloads(): Fragment {
        if (!isEditionsEnabled) throw IllegalStateException("Editions SDK is not enabled")
        return DownloadedEditionsFragment()
    }

    private fun makeLatestIssuesFragment(position: Int, config: TabConfiguration): Fragment {
        if (!isEditionsEnabled) throw IllegalStateException("Editions SDK is not enabled")
        return LatestEditionsFragment.newInstance(
            LatestEditionsFragmentConfig(
                mainProductTags = config.mainProductTags!!.toList(),
                secondaryProductTags = config.secondaryProductTags?.toList(),
                publishDateAdditionalSecondaryProductTags = config.publishDateAdditionalSecondaryProductTags?.toList(),
                publishDateTimezone = config.publishDateTimezone
            ),
            position
        )
    }

    private fun makeProductFragment(position: Int, productTags: Array<String>): Fragment {
        if (!isEditionsEnabled) throw IllegalStateException("Editions SDK is not enabled")
        return EditionsProductFragment.newInstance(
            productTags.toList(), position
        )
    }

    /**
     * The springboard tabs are collected from every configuration before the editions check runs.
     */
    private fun makeSpringboardFragment(position: Int, tabConfigurations: Array<TabConfiguration>, config: SpringboardConfig): Fragment {
        val springboardTabs = getSpringboardTabs(config, tabConfigurations)
        if (!isEditionsEnabled) throw IllegalStateException("Editions SDK is not enabled")
        return EditionsSpringboardFragment.newInstance(config, springboardTabs, position)
    }

    /**
     * Maps the numeric pinning to a tab group: 0 is centre, 1 is left, 2 is right, and any other
     * value falls back to centre.
     */
    private fun pinningToTabGroup(pinning: Int): TabGroup {
        return when (pinning) {
            0 -> TabGroup.TAB_GROUP_CENTER
            1 -> TabGroup.TAB_GROUP_LEFT
            2 -> TabGroup.TAB_GROUP_RIGHT
            else -> TabGroup.TAB_GROUP_CENTER
        }
    }

    private fun positionIsBookmarks(position: Int): Boolean {
        return positionIsId(position, "_bookmarks_")
    }

    private fun positionIsDownloads(position: Int): Boolean {
        return positionIsId(position, "_downloads_")
    }

    /**
     * Compares the identifier stored at this position, returning false when no configurations are
     * set or the array is empty.
     */
    private fun positionIsId(position: Int, identifier: String): Boolean {
        val tabConfigurations = this.tabConfigurations ?: return false
        val tabsSize = tabConfigurations.size
        if (tabsSize == 0) {
            return false
        }

        val config = tabConfigurations[position]
        return config.identifier == identifier
    }

    private fun positionIsSettings(position: Int): Boolean {
        return positionIsId(position, "_settings_")
    }

    /**
     * Pages count as changed when the arrays differ element by element or the special-tab settings
     * are not equal. For example, setting [A, B] and then [A, C] changes the pages, while passing
     * an equal copy of [A, B] does not. notifyDataSetChanged runs after both fields are stored,
     * and it runs even when nothing changed.
     */
    public fun setTabConfigurations(tabConfigurations : Array<TabConfiguration>, specialTabConfigurations: SpecialTabsConfiguration) {
        val prevTabsIdentity = this.tabConfigurations
        val prevSpecialTabsIdentity = this.specialTabConfigurations

        val pagesChanged = !Arrays.equals(prevTabsIdentity, tabConfigurations) || prevSpecialTabsIdentity != specialTabConfigurations

        val oldCount = prevTabsIdentity?.size ?: 0
        if (pagesChanged) {
            itemIdentifierStart += oldCount
        }

        this.tabConfigurations = tabConfigurations
        this.specialTabConfigurations = specialTabConfigurations
        notifyDataSetChanged()

        // The first call always reports false; later calls report whether the pages changed.
        listener.onPagesChanged(pagesChanged && !firstTabsSet)
        firstTabsSet = false
    }

    /**
     * Serves the tab strip from the same state as the pages, so counts and titles stay in step
     * with the fragments after each setTabConfigurations call.
     */
    public val tabTitleProvider: TabTitleProvider = object: TabTitleProvider {
        override fun getCount(): Int {
            return this@LibraryPageAdapter.count
        }

        // Special tabs without a configured pinning default to 2, which places them in the right
        // group; ordinary tabs use their own pinning, and missing configurations or out-of-range
        // positions fall back to the centre group.
        override fun getTabGroup(index: Int): TabGroup {

            if (positionIsBookmarks(index)) {
                val bookmarksConfiguration = specialTabConfigurations?.bookmarks
                return pinningToTabGroup(bookmarksConfiguration?.pinning ?: 2)
            }

            if (positionIsDownloads(index)) {
                val downloadsConfiguration = specialTabConfigurations?.downloads
                return pinningToTabGroup(downloadsConfiguration?.pinning ?: 2)
            }

            if (positionIsSettings(index)) {
                val settingsConfiguration = specialTabConfigurations?.settings
                return pinningToTabGroup(settingsConfiguration?.pinning ?: 2)
            }

            val tabs = tabConfigurations ?: return TabGroup.TAB_GROUP_CENTER

            if (index >= tabs.size) return TabGroup.TAB_GROUP_CENTER

            val tabConfig = tabs[index]

            return pinningToTabGroup(tabConfig.getPinning())
        }

        override fun getTitle(index: Int): String {
            return this@LibraryPageAdapter.getPageTitle(index).toString()
        }

        override fun getTitleView(index: Int): View {
            return this@LibraryPageAdapter.getViewForIndex(index)
        }
    }

}
