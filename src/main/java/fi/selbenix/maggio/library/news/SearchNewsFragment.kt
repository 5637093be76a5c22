/*
 * Shows a news search screen: queries submitted in a search field go to a SearchNewsInteractor,
 * and each result it publishes is pushed into a News3000ListController list. The interactor and
 * its result subscription are created in onCreate from the arguments that create puts in the
 * bundle, and live in disposeBag until onDestroy. The list controller is built only after the view
 * is laid out, through view.post, and its subscriptions live in viewDisposeBag, which is cleared
 * in onDestroyView. The last query and feed sit in companion fields shared by every instance, so a
 * new view can refill the field and show the earlier results. The list background switches between
 * a library color for empty or cleared results and the theme default when results exist.
 */
package fi.selbenix.maggio.library.news

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.disposables.CompositeDisposable
import java.net.URL
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Receives tab visibility changes and component callbacks as well as fragment lifecycle calls; it
 * registers itself for the callbacks in onAttach and unregisters in onDetach.
 */
class SearchNewsFragment
  : Fragment(),
    TabVisibility,
    ComponentCallbacks2 {

    // Resolved in onCreate from the tab group name; stays null when the async provider is absent
    // or has no config for that name.
    private var tabGroupConfig: TabGroupConfig? = null
    private var tabGroupId: String? = null

    // Created only when the arguments hold a search URL template; without it, submitting a query
    // does nothing but show the loading state.
    private var interactor: SearchNewsInteractor? = null

    // Null until configureListController runs after layout, so every call made through it before
    // then is skipped.
    private var newsListViewController: News3000ListController? = null
    private var searchView: SearchView? = null

    private val disposeBag: CompositeDisposable
    private val viewDisposeBag = CompositeDisposable()
    private val userProfile: UserProfile
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator
    private val localeContext: LocaleContext
    private val insetsViewModel by activityViewModels<InsetsViewModel>()

    // Dependencies are taken from Provider.static at construction, so it must be set up before any
    // instance is made, including one made while restoring state.
    init {
        disposeBag = CompositeDisposable()
        userProfile = Provider.static.userProfile
        remoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator
        localeContext = Provider.static.localeContext
    }

    // LIFECYCLE //

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registering on the context is what routes onConfigurationChanged and onTrimMemory here;
        // onDetach undoes it.
        @Suppress("DEPRECATION")
          context.registerComponentCallbacks(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        newsListViewController?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The group config is looked up under the same argument key that tabGroupId stores raw on
        // the next line.
        tabGroupConfig = arguments?.getString(TAB_GROUP_NAME_KEY)?.let { tabGroupConfigProvider?.getGroupConfig(it) }
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)

        arguments?.let { arguments ->
            arguments.getString(URL_SEARCH_TEMPLATE_KEY)?.let {
                interactor = SearchNewsInteractor(it, tabGroupConfig?.searchFeedId)
                // The subscription outlives views. If results arrive before the controller exists,
                // only currentFeed is updated, and configureListController replays it later.
                interactor?.contentAvailable?.subscribeBy { searchResult ->
                    val feed = searchResult.feed
                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(feed))
                    newsListViewController?.onFeedUpdated(feed)
                    newsListViewController?.scrollToTop()
                    // Only a feed whose items list exists and is empty counts as no result; a null
                    // feed or null items take the else branch.
                    if (feed?.items?.isEmpty() == true) {
                        setInactiveColor()
                        showEmptyResultsToast()
                    } else {
                        setActiveColor()
                    }
                    // Stored in the shared companion field so a later view or instance can show it
                    // again.
                    currentFeed = feed
                }?.disposeIn(disposeBag)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.m_fragment_search_news, container, false)

        val searchView: SearchView? = view.findViewById(R.id.m_search_news_search_view)
        val closeButton: Button? = view.findViewById(R.id.m_search_close_button)
        val toolbar: View = view.requireViewById<View>(R.id.m_search_toolbar)

        toolbar.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))
        view.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))

        if (searchView != null) {
            val searchQuery = currentQuery

            // The field is refilled from the shared companion query, with the cursor at the end;
            // setQuery also stores it as the view's query, so the field and the query match.
            searchView.setQuery(searchQuery, false)
        }

        // Kept so onTabVisibilityChanged and onDestroy can reach the field after this method
        // returns.
        this.searchView = configureSearchView(searchView!!)

        closeButton?.let {
            closeButton.visibility = if (showCloseButton) View.VISIBLE else View.GONE
        }

        // From API 33 the typed getParcelable is used; on older versions a stored parcelable that
        // is not a ColorGroup gives null and the default foreground.
        val tintColor = arguments?.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                  getParcelable<Parcelable>(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
            }
        }

        if (tintColor != null) {
            closeButton?.setTextColor(tintColor.colorForCurrentTheme(context))
        } else {
            closeButton?.setTextColor(ColorGroup.defaultForeground.colorForCurrentTheme(context))
        }

        closeButton?.setOnClickListener { view ->
            this.closeButtonClicked(view)
        }
        // The label comes from localeContext, not from the fragment's own resources.
        closeButton?.text = localeContext.getString(R.string.ui_close_button)

        // Status bar insets are applied to the toolbar only when the close button is shown.
        if (showCloseButton) {
            insetsViewModel.insets.onEach { insets ->
                val topInset: Int = insets.top

                // Remember the toolbar's original top padding so the inset is not added repeatedly
                if (toolbar.getTag(R.id.m_view_tag_internal_padding_top) == null) {
                    toolbar.setTag(R.id.m_view_tag_internal_padding_top, toolbar.paddingTop)
                }
                // Example: original padding 8 and inset 24 give 32; a later inset of 30 gives 38,
                // not 62, because the saved original is reused.
                toolbar.updatePadding(top = topInset + (toolbar.getTag(R.id.m_view_tag_internal_padding_top) as Int))
            }.launchIn(viewLifecycleOwner.lifecycleScope)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Posting defers building the controller until the view is attached and laid out, after
        // onViewCreated returns.
        view.post {
            configureListController(view)
        }
    }

    override fun onDestroy() {
        searchView?.clearFocus()
        newsListViewController?.viewDidDisappear()
        // Clears the interactor result subscription made in onCreate.
        disposeBag.clear()

        super.onDestroy()
    }

    override fun onDestroyView() {
        searchView = null
        // onDestroyView runs before onDestroy. Only the view-scoped subscriptions are cleared here;
        // they are made again when the next view is created.
        viewDisposeBag.clear()
        super.onDestroyView()
    }

    override fun onDetach() {
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    /*  TabVisibility  */

    override fun onTabVisibilityChanged(visible: Boolean) {
        // Only when both the field and the stored query are empty does it collapse and expand the
        // field, which gives it focus again; any query already there is left untouched.
        if (visible) {
            searchView?.let {
                if (it.query != null && it.query.isEmpty() && currentQuery.isEmpty()) {
                    it.isIconified = true
                    it.isIconified = false
                }
            }
        }
    }

    // IMPLEMENTATION //

    private fun configureListController(view: View?) {
        view ?: return
        activity?.run {
            // Only the first news tab is used. Without one, or without its feed config, no list
            // controller is made and results have nowhere to show.
            val tabConfig: TabConfiguration? = userProfile.tabConfigurations?.firstOrNull { it.isNewsTab() }
            if (tabConfig == null) {
                return
            }
            val feedConfig: NewsFeedClientConfiguration = tabConfig.newsFeedConfig ?: return

            // Fallback order: search feed id, then the group name argument, then the config name;
            // with none of these the id is "search".
            val feedId = tabGroupConfig?.searchFeedId ?: tabGroupId ?: tabGroupConfig?.name ?: "search"

            News3000ListController(
              this,
              userProfile,
              feedConfig,
              SECTION_FRONT_TYPE,
              feedId,
              feedId,
              view,
              view?.findViewById(R.id.m_n3k_content_view),
              null,
              null,
              false,
              tabGroupConfig?.name,
              false,
              { newsArticle: NewsArticle ->
                  newsListViewController?.setViewModel(ViewModel.newLoadingViewModel(!remoteDataUpdateCoordinator.isUpdating))

                  // While an article opens, the list shows the loading state; the callback passed
                  // to openRemoteArticle puts it back to an empty loaded state.
                  val articleOpener = Provider.newsArticleOpenerFactory.value?.newArticleOpener()

                  articleOpener?.openRemoteArticle(newsArticle, NavigationSource.SectionFront(SECTION_FRONT_TYPE), {
                      newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                  })
              },
              null,
              false,
              this@SearchNewsFragment.lifecycleScope
            ).apply {
                // A refresh request reloads the current search only when internet is available;
                // otherwise the refresh indicator is cancelled.
                requestFeedRefreshObservable.subscribeBy(onNext = {
                    runIfInternet(this@SearchNewsFragment.context, run = {
                        interactor?.refresh()
                    }, runElse = {
                        newsListViewController?.cancelRefreshing()
                    })
                }).disposeIn(viewDisposeBag)

                // Assigned inside apply so that the interactor subscription and the listeners
                // reach this controller from now on.
                newsListViewController = this
                setViewModel(ViewModel.newLoadedViewModel(null))
                // The stored feed is replayed only when a query is stored, so a cleared field
                // comes back with an empty list.
                if (currentQuery.isNotEmpty()) {
                    currentFeed?.let { onFeedUpdated(it) }
                }
                viewDidAppear()
                // The list starts in the inactive color even when a feed was replayed.
                setInactiveColor()
                externalUrlOpenObservable.subscribeBy(onNext = { this@SearchNewsFragment.openExternalUrl(it) })
                  .disposeIn(viewDisposeBag)
            }
        }
    }

    private fun openExternalUrl(url: URL) {
        context?.run { CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), this) }
    }

    @Suppress("SameParameterValue")
    private fun configureSearchView(searchView: SearchView): SearchView {
        customizeSearchView(searchView)
        // Submitting runs the search; clearing the text empties the list locally without asking
        // the interactor.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                searchText(searchView, query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isEmpty()) {
                    newsListViewController?.onFeedUpdated(NewsFeedParser.emptyFeed())
                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                    setInactiveColor()
                    newsListViewController?.scrollToTop()
                    return true
                }
                // Non-empty edits only record the query, with no search. Returning false lets
                // SearchView do its default handling.
                searchTextChanged(newText)
                return false
            }
        })

        return searchView
    }

    private fun customizeSearchView(view: SearchView) {
        view.isSubmitButtonEnabled = true
        view.queryHint = localeContext.getString(R.string.ui_news_search_hint)
    }

    // Shows the loading state, passing the negation of remoteDataUpdateCoordinator.isUpdating. The
    // query is stored after the request is sent.
    private fun searchText(searchView: SearchView, text: String) {
        newsListViewController?.run {
            setViewModel(ViewModel.newLoadingViewModel(!remoteDataUpdateCoordinator.isUpdating))
        }

        interactor?.update(text)
        searchView.clearFocus()
        currentQuery = text
    }

    // Null text is stored as an empty query.
    private fun searchTextChanged(text: String?) {
        currentQuery = text ?: ""
    }

    // A missing key reads as false, so the button is hidden unless create was given true.
    private val showCloseButton: Boolean
        get() = arguments?.getBoolean(SHOW_CLOSE_BUTTON_KEY) == true

    private val tabGroupConfigProvider: TabGroupConfigProvider?
        get() = Provider.async?.tabGroupConfigProvider

    private fun popFragment(fragmentPresenter: FragmentPresenter?) {
        fragmentPresenter?.popFragment()
    }

    private fun closeButtonClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // The close button pops through the last fragment presenter.
        Provider.fragmentPresenter.last { presenter ->
            popFragment(presenter)
        }
    }

    private fun setActiveColor() {
        newsListViewController?.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))
    }

    // Skipped when the fragment has no context; setActiveColor instead passes a possibly null
    // context to colorForCurrentTheme.
    private fun setInactiveColor() {
        context?.run {
            newsListViewController?.setBackgroundColor(ContextCompat.getColor(this, R.color.m_library_background))
        }
    }

    private fun showEmptyResultsToast() {
        val message = localeContext.getString(R.string.ui_news_search_empty_result)
        // The toast is shown centered for the long duration, with its text from localeContext.
        val toast = Toast.makeText(activity, message, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /* ComponentCallbacks2 */

    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
    }

    // These fields are static, so every instance reads and writes the same query and feed.
    companion object {
        private var currentFeed: NewsFeed? = null

        private var currentQuery: String = ""

        /**
         * Optional arguments are put in the bundle only when non-null; a missing close button flag
         * means hidden and a missing tint means the default foreground.
         */
        fun create(urlSearchTemplate: String, tabGroupName: String, showCloseButton: Boolean? = null, tintColor: ColorGroup? = null) =
          SearchNewsFragment().apply {
              arguments = Bundle().apply {
                  putString(URL_SEARCH_TEMPLATE_KEY, urlSearchTemplate)
                  putString(TAB_GROUP_NAME_KEY, tabGroupName)
                  showCloseButton?.let {
                      putBoolean(SHOW_CLOSE_BUTTON_KEY, showCloseButton)
                  }
                  tintColor?.also {
                      putParcelable(TOOLBAR_TINT_COLOR_KEY, tintColor)
                  }
              }
          }

        private const val URL_SEARCH_TEMPLATE_KEY = "URL_SEARCH_TEMPLATE"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"
        private const val SHOW_CLOSE_BUTTON_KEY = "SHOW_CLOSE_BUTTON_KEY"
        private const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"
        /**
         * Used both as the list controller's type and as the navigation source when opening
         * articles.
         */
        private const val SECTION_FRONT_TYPE = "search"
    }
}
