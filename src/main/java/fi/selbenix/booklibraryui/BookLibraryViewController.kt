/*
 * Builds the main library screen inside `containerView` and wires its parts. Construction inflates
 * the layout, shows the top or bottom tab bar, installs either the supplied action bar or a
 * built-in one, creates the `TabBarController` over the content view, and optionally a miniplayer.
 * It then listens to `contentState` so the waiting and failed views follow its state. The public
 * methods mostly delegate to `tabBarController`. `onDestroyView` tears everything down and nulls
 * the references, after which those methods do nothing or return false.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.booklibraryui.ContentState.State
import fi.selbenix.booklibraryui.controllers.ActionBarController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMainLayoutBinding
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.Item
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.common.ui.tabbar.TabFragment
import io.reactivex.disposables.CompositeDisposable

class BookLibraryViewController(
    bookLibraryController: BookLibraryController,
    activity: Activity,
    containerView: ViewGroup,
    fragmentManager: FragmentManager?,
    tabBarType: TabBarType = TabBarType.TOP,
    tabs: List<ITab>,
    initialTab: ITab,
    uiConfiguration: BookLibraryUiConfiguration?,
    contentState: ContentState,
    actionBarProvider: ActionBarProvider?,
    featuredHeaderViewUpdater: FeaturedHeaderViewUpdater?
) {

    /**
     * Kept nullable so `onDestroyView` can drop it; `handleBackPressed` then returns false.
     */
    private var fragmentManager: FragmentManager? = fragmentManager
    val uiConfiguration: BookLibraryUiConfiguration? = uiConfiguration
    var activity: Activity? = activity
        private set
    var featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = featuredHeaderViewUpdater
        private set
    var contentState: ContentState? = contentState
        private set
    /**
     * Stored as a field so that the exact same lambda instance can be removed in `onDestroyView`.
     * The state argument is ignored because `updateViews` re-reads `contentState` itself.
     */
    private val contentUpdateListener = { s: ContentState.State -> updateViews() }
    /**
     * Holds the back-button subscription of the built-in action bar until `onDestroyView` disposes
     * it.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * Property initializers run before `init` in declaration order, so the layout is already
     * inflated and attached to `containerView` when `init` uses `binding!!`.
     */
    private var binding: BooklibraryuiMainLayoutBinding? = BooklibraryuiMainLayoutBinding.inflate(activity.layoutInflater, containerView, true)
    /**
     * Inside `init`, the bare name `actionBarProvider` means the constructor parameter, while
     * `this.actionBarProvider` is this property.
     */
    var actionBarProvider: ActionBarProvider? = null
        private set
    var tabBarController: TabBarController? = null
        private set
    var miniplayerController: MiniplayerController? = null
        private set

    init {
        var bottomTabBarView: BottomNavigationView? = null
        var topTabBarView: TabLayout? = null
        // Only the chosen bar's view is kept non-null and handed to `ActionBarController` and
        // `TabBarController`; the other bar is hidden.
        if (tabBarType === TabBarType.BOTTOM) {
            binding!!.booklibraryuiTopTabBar.setVisibility(View.GONE)
            bottomTabBarView = binding!!.booklibraryuiBottomTabBar

        }
        if (tabBarType === TabBarType.TOP) {
            binding!!.booklibraryuiBottomTabBar.setVisibility(View.GONE)
            topTabBarView = binding!!.booklibraryuiTopTabBar
        }
        // With zero or one tab, the chosen bar is hidden too. For example, `tabs.size` 1 gives
        // `hideTabBars` true, which is also passed to `ActionBarController`.
        val hideTabBars = (tabs.size <= 1)
        if (hideTabBars) {
            if (bottomTabBarView != null) {
                bottomTabBarView.setVisibility(View.GONE)
            }
            if (topTabBarView != null) {
                topTabBarView.setVisibility(View.GONE)
            }
        }

        // Without a given provider, use the built-in action bar and handle its back button here.
        if (actionBarProvider == null) {
            this.actionBarProvider = ActionBarController(activity, topTabBarView, this.uiConfiguration, hideTabBars, bookLibraryController).also {
                // Only `Back` clicks are forwarded, to `activity.onBackPressed()`.
                it.onButtonClicked.filter { buttonClick -> buttonClick is ActionBarProvider.ButtonClick.Back }.subscribeBy { activity.onBackPressed() }.disposeIn(disposeBag)
            }
        } else {
            this.actionBarProvider = actionBarProvider
        }

        tabBarController = TabBarController(
            activity,
            requireNotNull(this.fragmentManager),
            bottomTabBarView,
            topTabBarView,
            R.id.booklibraryui_content_view,
            tabs,
            initialTab,
            null,
            activity.resources.getBoolean(R.bool.booklibraryui_bottom_tab_bar_show_labels)
        )

        val miniplayerEnabled = activity.resources.getBoolean(R.bool.booklibraryui_miniplayer_enabled)
        // When the resource flag is false, no controller is created and `miniplayerController`
        // stays null.
        miniplayerController = if (miniplayerEnabled) binding!!.booklibraryuiMiniplayer.let { MiniplayerController(it) } else null

        // Registering the listener and then calling `updateViews` once shows the initial state
        // without waiting for a change.
        this.contentState!!.addListener(contentUpdateListener)
        updateViews()
    }
    fun handleBackPressed(): Boolean {
        return if (fragmentManager != null) TabFragment.handleBackPressed(fragmentManager!!) else false
    }

    fun hasTab(tab: Tab): Boolean {
        return tabBarController != null && tabBarController!!.hasTab(tab)
    }

    /**
     * Tab bar and action bar are torn down before their references are dropped. Once `disposeBag`
     * is disposed, RxJava disposes anything later added to it, so this instance cannot be reused.
     */
    fun onDestroyView() {
        if (tabBarController != null) {
            tabBarController!!.onDestroyView()
        }
        tabBarController = null
        if (actionBarProvider != null) {
            actionBarProvider!!.onDestroyView()
        }
        actionBarProvider = null
        fragmentManager = null
        binding = null
        miniplayerController = null
        activity = null
        featuredHeaderViewUpdater = null
        if (contentState != null) {
            contentState!!.removeListener(contentUpdateListener)
        }
        contentState = null
        disposeBag.dispose()
    }

    /**
     * A `BookLibraryEntry` starts its intent only when `audiobookIntent` returns one. A
     * `PlaylistResponse` is opened by `guid` through the playlist store. Any other value,
     * including null, only logs a warning. After `onDestroyView` the method returns at once.
     */
    fun openAudioPlayerWithItemGuid(item: Item?) {
        val activity = activity ?: return
        when (item) {
            is BookLibraryEntry -> {
                item.audiobookIntent(activity)?.let {
                    activity.startActivity(it)
                }
            }
            is PlaylistResponse -> {
                // The store is fetched through a callback. The callback uses the local `activity`
                // captured above, not the property, which `onDestroyView` may null meanwhile.
                Provider.playlistStore.get { playlistStoreOptional ->
                    playlistStoreOptional.value?.openPlaylist(activity, item.guid, false)
                }
            }
            else -> {
                Log.warn { "Item is null" }
            }
        }
    }

    fun openTab(tab: Tab) {
        if (tabBarController != null) {
            tabBarController!!.switchToTab(tab)
        }
    }

    fun resetViewState() {
        if (tabBarController != null) {
            tabBarController!!.popAllTabsToRoot()
        }
    }

    /**
     * `READY` hides both the spinner and the failure view. `WAITING` shows only the spinner, and
     * `FAILED` shows only the failure view. After `onDestroyView`, `contentState` is null and
     * nothing changes.
     */
    fun updateViews() {
        when (contentState?.state) {
            State.READY -> hideContentLoadingViews(this)
            State.WAITING -> {
                binding?.booklibraryuiWaitingForContentProgress?.visibility = View.VISIBLE
                binding?.booklibraryuiContentLoadingFailed?.visibility = View.GONE
            }
            State.FAILED -> {
                binding?.booklibraryuiWaitingForContentProgress?.visibility = View.GONE
                binding?.booklibraryuiContentLoadingFailed?.visibility = View.VISIBLE
            }
            null -> { }
        }
    }

    fun verifyStateAfterActivityRestore() {
        if (tabBarController != null) {
            tabBarController!!.checkTabBarState()
        }
    }

    /**
     * Acts on the controller passed in; `updateViews` passes this instance.
     */
    private fun hideContentLoadingViews(controller: BookLibraryViewController) {
        controller.binding?.booklibraryuiWaitingForContentProgress?.visibility = View.GONE
        controller.binding?.booklibraryuiContentLoadingFailed?.visibility = View.GONE
    }

    /**
     * Null once `onDestroyView` has cleared `tabBarController`.
     */
    internal val currentTab: ITab?
        get() = if (tabBarController != null) {
            tabBarController!!.currentTab
        } else null
}
