/*
 * Shows either a local-news editor or a news list for one tab group. The choice depends on a
 * shared editor-visible flag and on whether any local news feed ids are selected. onCreate
 * resolves the tab group config from the arguments and creates an interactor with this fragment as
 * its listener. onCreateView binds the toolbar and builds the editor presenter, and onViewCreated
 * posts updateViews to make the choice. The list controller is built lazily in showNews. Its
 * refresh requests call the interactor, whose callbacks onUpdateContent and onFailUpdatingContent
 * push results back to the controller on the UI thread.
 */
package fi.selbenix.maggio.library.localnews

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.NewsFeedsUpdatedNotifier
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.News3000ListController
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MLocalN3kContainerBinding
import fi.selbenix.maggio.library.util.InsetsViewModel
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Registered for component callbacks in onAttach and unregistered in onDetach; onTrimMemory
 * ignores every level.
 */
public class LocalNews3000Fragment : Fragment(), LocalNewsEditorPresenter.Listener, View.OnClickListener,
    LocalNewsFeedInteractor.LocalNewsFeedInteractorListener, ComponentCallbacks2 {

    private var container: FrameLayout? = null
    private var editButton: Button? = null
    private var title: TextView? = null

    private var localNewsListViewController: News3000ListController? = null
    private var tabGroupConfig: TabGroupConfig? = null
    private var localNewsEditorPresenter: LocalNewsEditorPresenter? = null
    private var interactor: LocalNewsFeedInteractor? = null

    private val disposeBag = CompositeDisposable()
    private var rootView: View? = null
    private var tabGroupId: String? = null

    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    /**
     * Read through Provider.async on each access, so it is null whenever that provider is null,
     * and onCreate then skips the update subscription.
     */
    private val newsFeedsUpdatedNotifier: NewsFeedsUpdatedNotifier?
        get() = Provider.async?.newsFeedsUpdatedNotifier

    private val localNewsFeedIdListManager = Provider.static.localNewsFeedIdListManager
    private val localeContext = Provider.static.localeContext
    private val userProfile = Provider.static.userProfile
    /**
     * Read once when the fragment is constructed, not on each theme change.
     */
    private val uiConfiguration = userProfile.getUIConfiguration()

    private val assetPackHolder = Provider.static.assetPackProvider
    private val assetPackHtmlProvider = Provider.static.assetPackHtmlProvider

    private val tabGroupConfigProvider: TabGroupConfigProvider?
        get() = Provider.async?.tabGroupConfigProvider

    private val insetsViewModel: InsetsViewModel by activityViewModels()

    private fun disableEditButton() {
        editButton?.setEnabled(false)
        editButton?.setTextColor(Color.LTGRAY)
    }

    /**
     * If no accent color is configured, the text keeps its previous color, for example the LTGRAY
     * set by disableEditButton.
     */
    private fun enableEditButton() {
        editButton?.setEnabled(true)
        uiConfiguration.getColorsConfiguration().getColorAccent()?.let {
            editButton?.setTextColor(it.colorForCurrentTheme(editButton?.getContext()))

        }
    }

    private fun removeEditor() {
        localNewsEditorPresenter?.dispose()
    }

    /**
     * Sets the companion-level flag so that later updateViews calls keep the editor open; an empty
     * id list opens the EMPTY_IDS_LIST screen instead of EDITOR.
     */
    private fun showEditor() {
        disableEditButton()
        isEditorVisible = true
        localNewsEditorPresenter?.openEditorAt(
            if (localNewsFeedIdListManager.getIds().isEmpty()) LocalNewsEditorPresenter.Screen.EMPTY_IDS_LIST else LocalNewsEditorPresenter.Screen.EDITOR
        )
    }

    private fun showNews() {
        enableEditButton()

        // The list controller is built at most once per view; later calls only re-enable the
        // edit button.
        if (localNewsListViewController != null) {
            return
        }

        // Each early return below leaves the controller null, so the next call tries again.
        val activity = activity ?: return

        val selectedLocalnewsIds = localNewsFeedIdListManager.getIds()
        // Picks the first tab in profile order whose identifier is selected: with ids [a, b] and
        // tabs [b, a], tab b is used.
        val tabConfig = userProfile.getTabConfigurations()
            ?.firstNotNullOfOrNull {
                it.takeIf { selectedLocalnewsIds.contains(it.getIdentifier()) }
            }
            ?: return

        val newsFeedConfig = tabConfig.newsFeedConfig ?: return

        if (rootView == null) {
            return
        }

        // The id falls back to "local", the same key onDestroyView uses to invalidate feed
        // styling.
        localNewsListViewController = News3000ListController(
            activity = activity,
            userProfile = userProfile,
            feedConfiguration = newsFeedConfig,
            section = tabGroupConfig?.name ?: "",
            groupId = tabGroupId,
            id = tabGroupId ?: "local",
            view = rootView!!,
            contentView = rootView!!.findViewById(R.id.m_n3k_content_view),
            feedUrl = newsFeedConfig.url,
            bannerAdViewProvider = null,
            scope = viewLifecycleOwner.lifecycleScope,
        )

        // Every refresh request from the list re-runs the interactor; the subscription lives in
        // disposeBag until the view or fragment is destroyed.
        localNewsListViewController?.requestFeedRefreshObservable?.subscribeBy(
            onNext = {
                interactor?.update()
            }
        )?.disposeIn(disposeBag)

        // The list shows a refreshing state until the interactor's first callback replaces it.
        localNewsListViewController?.setViewModel(ViewModel.newRefreshingViewModel(null))
        localNewsListViewController?.viewDidAppear()

        interactor?.update()

        localNewsListViewController?.externalUrlOpenObservable?.subscribeBy(
            onNext = {
                context?.let { c -> CommonIntentLauncher.openUrlInExternalBrowser(it.toString(), c) }
            }
        )?.disposeIn(disposeBag)
    }

    /**
     * Always disposes the editor first, then reopens it when the flag is set or no ids are
     * selected, and otherwise shows the news list.
     */
    private fun updateViews(shouldUpdateContent: Boolean = false) {
        removeEditor()

        if (isEditorVisible) {
            showEditor()
        } else {
            val hasSelectedLocalnews = localNewsFeedIdListManager.getIds().isNotEmpty()
            if (hasSelectedLocalnews.not()) {
                showEditor()
            } else {
                showNews()
            }
        }

        // A forced update reloads the feed, shows the refreshing state and scrolls an existing
        // list back to the top.
        if (shouldUpdateContent) {
            interactor?.update()
            localNewsListViewController?.setViewModel(ViewModel.newRefreshingViewModel(null))
            localNewsListViewController?.scrollToTop()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        context.registerComponentCallbacks(this)
    }

    override fun onDetach() {
        // Unregisters before super.onDetach, while requireContext can still return the context.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onTrimMemory(level: Int) {
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the argument is missing, the provider is null or the name is unknown, tabGroupConfig
        // stays null, and neither the interactor nor the editor presenter is created.
        tabGroupConfig = arguments?.getString(TAB_GROUP_NAME_KEY)?.let { tabGroupConfigProvider?.getGroupConfig(it) }

        tabGroupConfig?.let {
            interactor = LocalNewsFeedInteractor(it).apply { addListener(this@LocalNews3000Fragment) }
        }
        // Holds the raw argument even when the config lookup failed.
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)

        // Collected in the fragment's scope rather than the view's, so feed updates keep
        // triggering reloads while the view is being recreated.
        newsFeedsUpdatedNotifier?.getNewsFeedsUpdated()?.onEach {
            interactor?.update()
        }?.launchIn(lifecycleScope)
    }

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = MLocalN3kContainerBinding.inflate(inflater, container, false)

        this.container = binding.mLocalNewsContent
        editButton = binding.localNewsToolbar.mLocalNewsEditButton
        title = binding.localNewsToolbar.mLocalNewsTitle

        editButton?.text = localeContext.getString(R.string.ui_local_news_edit_button)
        title?.text = tabGroupConfig?.name ?: ""

        editButton?.setOnClickListener(this)

        tabGroupConfig?.let {
            // The container was assigned from the binding just above, so the non-null assertion
            // holds here.
            localNewsEditorPresenter = LocalNewsEditorPresenter(
                tabGroup = it,
                containerView = this.container!!,
                htmlProvider = assetPackHtmlProvider,
            )
        } ?: Log.error("Tab group config not set")

        localNewsEditorPresenter?.listener = this

        rootView = binding.root

        // The top margin is half the top inset, so a 48px inset gives a 24px margin; collection
        // stops with the view lifecycle.
        insetsViewModel.insets
            .onEach { insets ->
                binding.localNewsToolbar.mLocalNewsEditButton
                    .updateLayoutParams<ViewGroup.MarginLayoutParams> {
                        topMargin = insets.top / 2
                    }
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        return binding.root
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localNewsListViewController?.onConfigurationChanged(newConfig)
    }

    override fun onDestroyView() {
        // The controller is told it disappeared and its view is destroyed before the reference is
        // dropped, so showNews builds a new one for the next view.
        localNewsListViewController?.apply {
            viewDidDisappear()
            onDestroyView()
        }
        // The next view's controller lays its list out afresh rather than skip an unchanged feed.
        Provider.async?.feedStylingControllerProvider?.invalidateFeedStylingController(tabGroupId ?: "local")
        localNewsListViewController = null
        rootView = null
        disposeBag.clear()
        container = null
        editButton = null
        title = null
        super.onDestroyView()
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Posted to the view's queue, so the editor or list choice runs after onViewCreated has
        // returned.
        view.post { updateViews() }
    }

    public override fun onDestroy() {
        super.onDestroy()

        localNewsListViewController?.apply {
            viewDidDisappear()
        } ?: Log.warn("missed n3k viewDidDisappear event - local")
        // Subscriptions made in showNews are also cleared when the view is destroyed.
        disposeBag.clear()
    }

    override fun onClick(view: View) {
        showEditor()
    }

    override fun onCloseButtonClicked(shouldUpdateContent: Boolean) {
        // Clears the shared flag before updateViews so it can pick the news list when ids are
        // selected.
        isEditorVisible = false
        updateViews(shouldUpdateContent)
    }

    override fun onFailUpdatingContent(exception: Exception) {
        // Interactor callbacks are marshalled to the UI thread, and they are dropped when the
        // fragment has no activity.
        activity?.runOnUiThread { localNewsListViewController?.setViewModel(ViewModel.newLoadingFailedViewModel()) }
    }

    override fun onUpdateContent(feed: NewsFeed) {
        tabGroupId?.let {
            val selectedTabIds = localNewsFeedIdListManager.getIds()
            // Keeps the profile order of tabs; if the profile has no tab configurations, the
            // stored array is empty.
            val selectedTabs = userProfile.getTabConfigurations()?.filter { selectedTabIds.contains(it.getIdentifier()) } ?: emptyList()

            // Stored under the tab group id, and only when that id was passed in the arguments.
            CurrentTabListHolder.getTabsConfiguration()[it] = selectedTabs.toTypedArray()
        }

        activity?.runOnUiThread { localNewsListViewController?.onFeedUpdated(feed) }
    }

    public companion object {
        /**
         * Lives in the companion object, so every instance shares it, and it outlasts any one
         * fragment while the process runs.
         */
        private var isEditorVisible = false
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * The name is stored once and serves both as the config lookup key in onCreate and as
         * tabGroupId.
         */
        fun create(tabGroupName: String): LocalNews3000Fragment =
            LocalNews3000Fragment().apply {
                arguments = Bundle().apply {
                    putString(TAB_GROUP_NAME_KEY, tabGroupName)
                }
            }
    }
}
