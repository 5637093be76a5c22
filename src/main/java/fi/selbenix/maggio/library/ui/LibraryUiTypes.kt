package fi.selbenix.maggio.library.ui

import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import java.util.UUID

/**
 * What the top bar shows in its middle.
 */
sealed class TopBarTitleMode {
    data class Logo(val logoPosition: AppLogoPosition) : TopBarTitleMode()

    data class Title(val title: String) : TopBarTitleMode()

    object Back : TopBarTitleMode()

    object Hidden : TopBarTitleMode()
}

object TopBarButtonIds {
    /**
     * Toggle buttons show one of two images by their state.
     */
    fun isToggleButton(buttonId: String): Boolean = buttonId == "Bookmark"
}

/**
 * View bindings made once per container.
 */
object BindingCache {
    val miniplayer: MutableMap<ViewGroup, BooklibraryuiMiniplayerBinding> = mutableMapOf()
}

/**
 * A page that can scroll back to its start.
 */
interface ScrollableFragment {
    fun resetScroll()
}

/**
 * A page told when its swiper comes to view or leaves it.
 */
interface ContainerVisibilityListener {
    fun onContainerAppeared()

    fun onContainerDisappeared()
}

/**
 * A page of a tab swiper, matched to the tab configuration it shows.
 */
interface TabConfigEquality {
    val position: Int

    fun matches(tabConfiguration: TabConfiguration): Boolean
}

/**
 * A page that can scroll to one of its editions.
 */
interface IssueViewDisplayer {
    fun scrollToDisplayIssue(identifier: String, didHandle: (Boolean) -> Unit)
}

/**
 * A tab swiper that can show one of its tabs.
 */
interface SwiperScroller {
    fun showTabFor(tabId: String)

    fun showTabFor(tabId: String, scrollingToId: UUID, callback: (Boolean) -> Unit)
}

/**
 * The tab swipers on screen, by tab group.
 */
object AutomaticNavigationController {
    val swiperScrollers: MutableMap<String, SwiperScroller> = mutableMapOf()
}

/**
 * The front tab trackers of the tab swipers, by tab group.
 */
object FrontTabTrackers {
    private val trackers = mutableMapOf<String, FrontTabTracker>()

    fun set(groupName: String, tracker: FrontTabTracker) {
        trackers[groupName] = tracker
    }

    fun get(groupName: String?): FrontTabTracker? = groupName?.let { trackers[it] }
}

/**
 * The one tab of an app config without tab groups: a swiper of all its tabs.
 */
class SingleTabFromTabConfigsTab(private val tabIdentifiers: List<String>) : ITab {
    override val id: Int = 0

    override val identifierInfo: ITab.IdentifierInfo? = null

    override val localInfo: ITab.LocalInfo = ITab.LocalInfo("", ColorDrawable(0))

    override fun fragment(): Fragment = LibrarySwiperFragment.create(ArrayList(tabIdentifiers), null)
}
