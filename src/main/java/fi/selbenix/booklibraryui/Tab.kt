/*
 * Defines the navigation tabs. Each enum value maps to its own icon, title and menu item resource
 * ids, and creates its own fragment for the tab bar through ITab. fromId turns a selected menu id
 * back into a Tab, so adding a tab means updating every when block and fromId together.
 */
package fi.selbenix.booklibraryui

import androidx.fragment.app.Fragment
import fi.selbenix.booklibraryui.fragments.AllBooksFragment
import fi.selbenix.booklibraryui.fragments.CompositionFragment
import fi.selbenix.booklibraryui.fragments.LibraryFragment
import fi.selbenix.booklibraryui.fragments.SearchFragment
import fi.selbenix.common.ui.tabbar.ITab

public enum class Tab : ITab {
    FEATURED, LIBRARY, PODCASTS, ALL_BOOKS, SEARCH, MUSIC;

    private val iconId: Int
        get() = when (this) {
            FEATURED -> R.drawable.booklibraryui_tab_featured
            LIBRARY -> R.drawable.booklibraryui_tab_library
            PODCASTS -> R.drawable.booklibraryui_tab_podcasts
            ALL_BOOKS -> R.drawable.booklibraryui_tab_all_books
            SEARCH -> R.drawable.booklibraryui_tab_search
            MUSIC -> R.drawable.booklibraryui_tab_music
        }

    private val titleId: Int
        get() = when (this) {
            FEATURED -> R.string.booklibraryui_title_featured
            LIBRARY -> R.string.booklibraryui_title_library
            PODCASTS -> R.string.booklibraryui_title_podcasts
            ALL_BOOKS -> R.string.booklibraryui_title_all_books
            SEARCH -> R.string.booklibraryui_title_search
            MUSIC -> R.string.booklibraryui_title_music
        }

    /**
     * Each value has its own menu item id, and fromId maps it back.
     */
    override val id: Int
        get() = when (this) {
            FEATURED -> R.id.booklibraryui_navigation_featured
            LIBRARY -> R.id.booklibraryui_navigation_library
            PODCASTS -> R.id.booklibraryui_navigation_podcasts
            ALL_BOOKS -> R.id.booklibraryui_navigation_all_books
            SEARCH -> R.id.booklibraryui_navigation_search
            MUSIC -> R.id.booklibraryui_navigation_music
        }

    /**
     * Pairs the private title and icon resources for the tab bar.
     */
    override val identifierInfo: ITab.IdentifierInfo
        get() = ITab.IdentifierInfo(this.titleId, this.iconId)

    /**
     * No tab supplies local info.
     */
    override val localInfo: ITab.LocalInfo?
        get() = null

    /**
     * Builds a new fragment on each call. Featured, podcasts and music all use CompositionFragment
     * through different factory methods.
     */
    override fun fragment(): Fragment {
        return when (this) {
            FEATURED -> CompositionFragment.createFeaturedFragment()
            LIBRARY -> LibraryFragment()
            PODCASTS -> CompositionFragment.createPodcastsFragment()
            ALL_BOOKS -> AllBooksFragment()
            SEARCH -> SearchFragment.topLevelFragment()
            MUSIC -> CompositionFragment.createMusicFragment()
        }
    }

    companion object {
        /**
         * The tabs shown by default leave out SEARCH and MUSIC, and a new list is built on each
         * access.
         */
        val defaultTabs: List<Tab>
            get() = listOf(
                FEATURED, LIBRARY, PODCASTS, ALL_BOOKS
            )

        /**
         * Reverses id. Any id not listed throws IllegalArgumentException.
         */
        internal fun fromId(id: Int): Tab {
            when (id) {
                R.id.booklibraryui_navigation_featured -> return Tab.FEATURED
                R.id.booklibraryui_navigation_library -> return Tab.LIBRARY
                R.id.booklibraryui_navigation_podcasts -> return Tab.PODCASTS
                R.id.booklibraryui_navigation_all_books -> return Tab.ALL_BOOKS
                R.id.booklibraryui_navigation_search -> return Tab.SEARCH
                R.id.booklibraryui_navigation_music -> return Tab.MUSIC
                else -> throw IllegalArgumentException("unknown id $id")
            }
        }
    }
}
