package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.books.AdsPrivateApi as BooksAdsPrivateApi
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.common.Guid
import fi.selbenix.common.Scopes
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.rx.valueResult
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.ui.tabbar.ITab
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

fun openFragmentInCurrentBookLibraryTab(fragment: Fragment): Job = Scopes.main.launch {
    // A failed result becomes null, and then the fragment is not opened.
    val bookLibraryController = Provider.bookLibraryController.single.valueResult().getOrNull()
    bookLibraryController?.openFragmentInCurrentTab(fragment)
}

/**
 * The book library's centre: builds its services, registers them in [Provider] and shows the
 * library (tabs, content state, mini-player) in a host's view.
 */
class BookLibraryController internal constructor(
    context: Context,
    private val appIdentifier: String,
    private val extraCompositions: Collection<String>,
    private val adManager: AdManager,
    tokenProvider: TokenProvider,
    private val editionsBooksContext: EditionsBooksContext?,
    private val bookOpening: BookOpening?,
    private val categoryListIconProvider: CategoryListIconProvider?,
    private val bindingOverrideAdapterFactory: BindingOverrideAdapterFactory?,
    private val fontProvider: DataBindingValueProvider.Fonts?,
    private val colorProvider: DataBindingValueProvider.Colors?,
    private val appdataNetworking: AppdataNetworking,
    private val analyticsEventListener: BooksAnalyticsEventListener?,
) {
    /** The standalone app's form: no extra compositions and no editions; events go to a lambda. */
    constructor(
        context: Context,
        adManager: AdManager,
        tokenProvider: TokenProvider,
        freeBookProvider: DataBindingValueProvider.Colors?,
        freeBookCoverProvider: DataBindingValueProvider.Fonts?,
        appdataNetworking: AppdataNetworking,
        analyticsListener: (Event) -> Unit,
    ) : this(
        context, BooksAdsPrivateApi.getApplicationIdentifier(adManager), emptyList(), adManager, tokenProvider, null, null, null, null,
        freeBookCoverProvider, freeBookProvider, appdataNetworking,
        BooksAnalyticsEventListener { analyticsListener(it) },
    )

    private val context: Context = context.applicationContext
    private var tokenProvider: TokenProvider = tokenProvider
    private val contentState = ContentState()
    private var viewController: BookLibraryViewController? = null
    private var started = false

    val audioPlayerGateway: AudioPlayerGateway = AudioPlayerGateway(this)

    private val actionBarUpdatedFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits when the action bar provider or the colours and fonts change. */
    val actionBarUpdated: Flow<Unit> = actionBarUpdatedFlow

    val uiConfiguration: BookLibraryUiConfiguration?
        get() = viewController?.uiConfiguration

    /** Set by a host to update the featured composition's header view. */
    var featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = null

    val currentTab: ITab?
        get() = viewController?.currentTab

    fun start() {
        if (started) return
        started = true
        Provider.bookLibraryController.set(this)
        // TODO(books-ui): build and register the services.
    }

    fun updateTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider = tokenProvider
    }

    fun showLibraryInView(
        activity: Activity,
        view: ViewGroup,
        fragmentManager: FragmentManager?,
        contents: List<Tab> = Tab.defaultTabs,
        selectedTabTitle: Tab = contents.first(),
        configuration: BookLibraryUiConfiguration? = null,
        actionBarController: ActionBarProvider? = null,
    ) {
        start()
        viewController?.onDestroyView()
        viewController = BookLibraryViewController(
            this, activity, view, fragmentManager, TabBarType.TOP, contents, selectedTabTitle,
            configuration, contentState, actionBarController, featuredHeaderViewUpdater,
        )
        actionBarUpdatedFlow.tryEmit(Unit)
    }

    fun onDestroyView(activity: Activity?) {
        val controller = viewController ?: return
        if (activity == null || controller.activity === activity) {
            controller.onDestroyView()
            viewController = null
        }
    }

    fun setLibraryVisible(visible: Boolean) {
        if (visible) viewController?.verifyStateAfterActivityRestore()
    }

    fun updateColorsAndFonts() {
        actionBarUpdatedFlow.tryEmit(Unit)
    }

    fun resetUserState() {
        viewController?.resetViewState()
    }

    fun hasTab(tab: Tab): Boolean = viewController?.hasTab(tab) ?: false

    fun openTab(tab: Tab) {
        viewController?.openTab(tab)
    }

    fun openFragmentInCurrentTab(fragment: Fragment) {
        // TODO(books-ui)
    }

    fun openAudioPlayerWithItemGuid(guid: Guid) {
        Provider.itemProvider.get { viewController?.openAudioPlayerWithItemGuid(it.item(guid)) }
    }
}
