/*
 * Builds the book library's services, wires them together and shows the library's UI in a view the
 * host supplies. start() registers the host's providers and the appconfig store in Provider. It
 * then builds the services that need the appconfig in onAppconfig, either at once from a stored
 * appconfig or when the download finishes on the UI executor. Those services are kept in a
 * Services holder whose presence gates content downloads and user-state resets. showLibraryInView
 * creates a BookLibraryViewController that shares one ContentState, which the companion's content
 * handlers move between waiting, ready and failed. Token requests go through one delegating
 * provider, so updateTokenProvider takes effect without rebuilding anything.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.picasso.Picasso
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventForwarder
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.analytics.BooksMultiAnalytics
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.binding.DrawableProvider
import fi.selbenix.booklibraryui.binding.FontProvider
import fi.selbenix.booklibraryui.books.AdsPrivateApi as BooksAdsPrivateApi
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.controllers.LibraryFilterController
import fi.selbenix.booklibraryui.controllers.SyncedReadingPositionProvider
import fi.selbenix.booklibraryui.entitlements.BookOpeningAccessCheck
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.booklibraryui.feed.PodcastProvider
import fi.selbenix.booklibraryui.feed.RemoteMetadataProvider
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.imageloading.createPicasso
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.library.EditionsInitToken
import fi.selbenix.booklibraryui.library.LocalItemStore
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.model.ItemProvider
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.playlists.PlaylistsAudiobooksGateway
import fi.selbenix.booklibraryui.playlists.PlaylistsDiskStore
import fi.selbenix.booklibraryui.playlists.PlaylistsNetworking
import fi.selbenix.booklibraryui.playlists.TrackMetadataNetworking
import fi.selbenix.booklibraryui.position.MediaTypeSerialization
import fi.selbenix.booklibraryui.position.PositionEventBridge
import fi.selbenix.booklibraryui.position.PositionSyncDelay
import fi.selbenix.booklibraryui.position.PositionSyncLocalStore
import fi.selbenix.booklibraryui.position.PositionSyncNetworking
import fi.selbenix.booklibraryui.position.PositionSyncReducerContext
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.booklibraryui.position.PositionSyncState
import fi.selbenix.booklibraryui.position.MediaType as PositionMediaType
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.BookCompletionListener
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.booklibraryui.readinglist.ReadingListHostStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEventStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncNetworking
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncServerDiskStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncService
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.booklibraryui.recommendations.RecommendationsNetworking
import fi.selbenix.booklibraryui.recommendations.RecommendationsProvider
import fi.selbenix.booklibraryui.search.SearchResultsProvider
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import fi.selbenix.common.IntSize
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueResult
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabFragment
import fi.selbenix.common.R as CommonR
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModuleBuilder
import java.io.File
import java.net.URL

/**
 * Looks up, on the main scope, the controller that start() registered through
 * Provider.bookLibraryController; when that yields null, the fragment is not opened. The returned
 * Job lets a caller cancel an open that is still pending.
 */
fun openFragmentInCurrentBookLibraryTab(fragment: Fragment): Job = Scopes.main.launch {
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
        colorProvider: DataBindingValueProvider.Colors?,
        fontProvider: DataBindingValueProvider.Fonts?,
        appdataNetworking: AppdataNetworking,
        analyticsListener: (Event) -> Unit,
    ) : this(
        context, BooksAdsPrivateApi.getApplicationIdentifier(adManager), emptyList(), adManager, tokenProvider, null, null, null, null,
        fontProvider, colorProvider, appdataNetworking,
        BooksAnalyticsEventListener { analyticsListener(it) },
    )

    /**
     * Only the application context is kept, so neither the controller nor the services built from
     * it hold on to an Activity that may have been passed in.
     */
    private val context: Context = context.applicationContext
    /**
     * Replaced by updateTokenProvider and read on every call of the delegating tokenProvider
     * below.
     */
    private var currentTokenProvider: TokenProvider = tokenProvider

    /**
     * Handed to Provider and the services once; it asks the provider of the latest
     * updateTokenProvider call, so they need not be built again.
     */
    private val tokenProvider: TokenProvider = object : TokenProvider {
        // Read at each access rather than captured, so a swapped provider's state is seen at once.
        override val hasToken: Boolean
            get() = currentTokenProvider.hasToken

        // Forwards the request and its completion callback unchanged to whichever provider is
        // current at call time.
        override fun token(
            reason: TokenProvider.RequestReason,
            trigger: TokenProvider.TokenRequestTrigger,
            completion: (String?) -> Unit,
        ) = currentTokenProvider.token(reason, trigger, completion)
    }
    /**
     * Shared with each BookLibraryViewController built in showLibraryInView; the appconfig and
     * content download handlers move it to waiting, ready or failed.
     */
    private val contentState = ContentState()
    /**
     * Non-null only between showLibraryInView and a matching onDestroyView. While it is null, most
     * getters and UI calls below return null or false or do nothing; actionBarProvider throws
     * instead.
     */
    private var viewController: BookLibraryViewController? = null
    /**
     * The host's manager from showLibraryInView; openFragmentInCurrentTab searches its fragments
     * for the visible tab, and a null manager makes that call do nothing.
     */
    private var fragmentManager: FragmentManager? = null
    /**
     * Set by the first start(), which showLibraryInView calls every time, so the registrations and
     * services are built at most once per controller.
     */
    private var started = false
    /**
     * Holds subscriptions tied to the shown view, such as the miniplayer's playback-state feed; it
     * is cleared whenever a view is replaced or destroyed.
     */
    private val viewDisposeBag = CompositeDisposable()
    /**
     * Holds subscriptions that outlive any single view, such as the waits on the editions init
     * token made in onAppContentDownloaded.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Added as an audiobook player event listener once the library is built; its state stream
     * feeds the miniplayer of a shown view that has one.
     */
    val audioPlayerGateway: AudioPlayerGateway = AudioPlayerGateway(this)

    /**
     * With no replay and one slot of extra buffer, tryEmit never suspends. A signal sent while
     * another is still waiting for a slow collector is dropped, which loses nothing because the
     * payload is Unit.
     */
    private val actionBarUpdatedFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits when the action bar provider or the colours and fonts change. */
    val actionBarUpdated: Flow<Unit> = actionBarUpdatedFlow

    /**
     * Null while no library is shown or when the host gave no configuration; the cover size lambda
     * in onAppconfig then falls back to 300 by 450.
     */
    val uiConfiguration: BookLibraryUiConfiguration?
        get() = viewController?.uiConfiguration

    /** Set by a host to update the featured composition's header view. */
    var featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = null

    /**
     * Null while no library is shown.
     */
    val currentTab: ITab?
        get() = viewController?.currentTab

    /** The action bar of the shown library; fails while the library is not shown. */
    val actionBarProvider: ActionBarProvider
        get() = checkNotNull(viewController?.actionBarProvider) { "The library is not shown." }

    /**
     * Builds the library's services and registers them in [Provider]; runs once. The services
     * that need the appconfig's URLs are built when the stored or downloaded appconfig arrives.
     */
    fun start() {
        // showLibraryInView calls start() on every show, so later calls must return here without
        // registering anything again.
        if (started) return
        started = true
        // These registrations need no appconfig, so these Provider entries are set even when no
        // appconfig is stored or can be downloaded.
        Provider.bookLibraryController.set(this)
        Provider.tokenProvider.set(tokenProvider)
        Provider.categoryListIconProvider.set(categoryListIconProvider)
        // Wrapped in Optional so that a host without its own book opening still registers a value,
        // an empty one.
        Provider.bookOpening.set(Optional(bookOpening))
        Provider.bindingOverrideAdapterFactory.set(BindingOverrideAdapterFactoryImpl(bindingOverrideAdapterFactory))
        // Defaults are initialized before the host's colour and font providers are set, so when
        // the host gives them, they are the last ones set.
        ColorProvider.initializeDefaultColorProvider(context.resources)
        FontProvider.initializeDefaultFontProvider(context)
        DrawableProvider.configure(context.resources)
        colorProvider?.let { ColorProvider.setProvider(it) }
        fontProvider?.let { FontProvider.setProvider(it) }

        // The same preferences back both the appconfig store and its download.
        val appconfigPreferences = context.getSharedPreferences("richie-books-appconfig", Context.MODE_PRIVATE)
        val appconfigStore = AppconfigStore(BooksConfig.serializer(), appconfigPreferences)
        Provider.appconfigStore.set(appconfigStore)
        val appconfigDownload = AppconfigDownload(
            UrlProvider.appConfigUrl(context, appIdentifier), appdataNetworking, appdataNetworking,
            appconfigStore, appconfigPreferences, networkStateProvider,
        )
        // A stored appconfig builds the services at once; a download then only refreshes content.
        appconfigStore.appconfig?.let { onAppconfig(it) }
        // The download completes on a network thread; the services are built on the main thread.
        appconfigDownload.download { result -> ExecutorPool.uiExecutor.execute {
            // Reads the store rather than the download result, so after a failed download an
            // appconfig stored earlier still counts. If nothing is stored or fetched, the content
            // state becomes failed. If the services are not yet built (a first run with nothing
            // stored), they are built now. If they are built and the result is anything but
            // FAILED, the parsed appconfig and the content are refreshed. FAILED with services
            // built changes nothing.
            val appconfig = appconfigStore.appconfig
            if (appconfig == null) {
                Log.warn { appconfigUnavailableMessage() }
                contentState.onContentFetchFailed()
            } else if (services == null) {
                onAppconfig(appconfig)
            } else if (result != EtagDownload.Result.FAILED) {
                updateBookLibraryAppconfig(appconfig)
                downloadAppContent()
            }
        } }
    }

    /**
     * What later calls need from onAppconfig: downloadAppContent uses appContentDownload, and
     * resetUserState clears the reading list, the read books list and the positions.
     * positionSyncService and readBooksListStore are null when the appconfig has no sync URL for
     * them.
     */
    private class Services(
        val bookLibrary: BookLibrary,
        val appContentDownload: AppContentDownload,
        val readingListController: ReadingListController,
        val positionSyncService: PositionSyncService?,
        val readBooksListStore: ReadBooksListStore?,
    )

    /**
     * Null until onAppconfig has wired everything. start()'s download callback and
     * downloadAppContent check for a non-null value to tell whether the services are built.
     */
    private var services: Services? = null
    /**
     * Created with the controller, before start(), and shared by the appconfig download and the
     * services built in onAppconfig.
     */
    private val networkStateProvider = NetworkStateProvider(this.context)
    /**
     * Emits after content becomes ready in applyContentState; BookLibraryCategories receives this
     * stream.
     */
    private val appContentUpdated = PublishSubject.create<Unit>()

    /**
     * Parses the stored appconfig's raw JSON string with Gson into BookLibraryAppconfig; it does
     * not use the given BooksConfig. A JsonParseException is logged, and both a parse failure and
     * a missing string give null, which is published as an empty Optional.
     */
    private fun updateBookLibraryAppconfig(appconfig: BooksConfig) {
        val json = Provider.appconfigStore.get()?.appconfigJsonString
        val bookLibraryAppconfig = json?.let {
            try {
                GsonProvider.defaultGson.fromJson(it, BookLibraryAppconfig::class.java)
            } catch (e: JsonParseException) {
                Log.warn(e)
                null
            }
        }
        Provider.bookLibraryAppconfig.update(Optional(bookLibraryAppconfig))
        // searchResultsProvider is set only when a search config exists; without one, any provider
        // set earlier stays registered.
        bookLibraryAppconfig?.searchConfig?.let {
            Provider.searchResultsProvider.set(SearchResultsProvider(it, appdataNetworking, jsonSerialization))
        }
        // Plain let, not ?.let, so this runs even with no parsed appconfig. Provider.reviewPrompt
        // is therefore always overwritten, with an empty Optional when there is no review prompt
        // config.
        bookLibraryAppconfig?.reviewPrompt.let { reviewPrompt ->
            Provider.reviewPrompt.set(Optional(reviewPrompt?.let {
                ReviewPrompt(it, context.getSharedPreferences("booklibraryui_review_prompt", Context.MODE_PRIVATE))
            }))
        }
    }

    /**
     * Registers GuidSerializer as the contextual serializer for Guid; the search, composition,
     * podcast and library services all share this instance.
     */
    private val jsonSerialization: Json = JsonSerialization.create { registerGuidSerializer(this) }

    /**
     * Builds and registers the services that need the appconfig, then loads the library and starts
     * the first content download. Most optional services are built only when the appconfig has
     * their URL, and otherwise their Provider entry gets an empty Optional. The reading list
     * instead falls back to a store kept only by the host.
     */
    private fun onAppconfig(appconfig: BooksConfig) {
        updateBookLibraryAppconfig(appconfig)
        val filesDir = context.filesDir
        val gson = GsonProvider.defaultGson
        val mainExecutor = ExecutorPool.uiExecutor
        val backgroundExecutor = ExecutorPool.fsExecutor
        val preferences = context.getSharedPreferences("booklibraryui", Context.MODE_PRIVATE)
        // Non-null here, because start() sets the store before any path that reaches onAppconfig.
        val appconfigStore = Provider.appconfigStore.get()!!
        val urlProvider = BookLibraryUrlProvider(appconfigStore)

        // Feeds and metadata
        val bookMetadataProvider = BookMetadataProvider(
            appconfig.bookPrefixUrl, File(context.cacheDir, "booklibraryui-metadata"), mainExecutor,
            backgroundExecutor, appdataNetworking, networkStateProvider,
        )
        Provider.bookMetadataProvider.set(bookMetadataProvider)
        // Compositions use compositionPrefixUrl and fall back to bookPrefixUrl when the appconfig
        // has none.
        val compositionProvider = CompositionProvider(
            FileProvider.compositionDirectory(context, filesDir), appconfig.compositionPrefixUrl ?: appconfig.bookPrefixUrl,
            appdataNetworking, appdataNetworking, preferences, networkStateProvider, jsonSerialization,
        )
        Provider.compositionProvider.set(compositionProvider)
        // The last argument is true only when the appconfig lists the "_music" composition among
        // its app content compositions.
        val appContentProvider = AppContentProvider(
            RemoteMetadataProvider(bookMetadataProvider), compositionProvider,
            appconfig.appContentCompositions.contains(MUSIC_COMPOSITION),
        )
        Provider.appContentProvider.set(appContentProvider)
        Provider.podcastProvider.set(Optional(appconfig.podcastPrefixUrl?.let {
            PodcastProvider(
                File(context.cacheDir, "booklibraryui-podcasts"), it, appdataNetworking, appdataNetworking,
                preferences, networkStateProvider, jsonSerialization, mainExecutor,
            )
        }))
        // The lambda reads uiConfiguration whenever it runs, so the size follows the shown view's
        // configuration; with no view or no defaultCoverSize it yields 300 by 450.
        val coverInfoProvider = CoverInfoProvider(Provider.appContentProvider) {
            uiConfiguration?.defaultCoverSize ?: IntSize(DEFAULT_COVER_WIDTH, DEFAULT_COVER_HEIGHT)
        }
        Provider.coverInfoProvider.set(coverInfoProvider)
        // Picasso is created asynchronously and handed to CoverImageLoadingRegistration only on
        // success, so cover image loading may be registered after the rest of onAppconfig has run.
        createPicasso(context, networkStateProvider).subscribeBy(onSuccess = { CoverImageLoadingRegistration().invoke(it) })

        // The library and what it keeps
        val localItemStore = LocalItemStore(
            FileProvider.localItemDirectory(context, filesDir), gson, mainExecutor, backgroundExecutor,
        )
        // Gets the delegating tokenProvider, so later token provider swaps reach the library too.
        val bookLibrary = BookLibrary(
            context, adManager, editionsBooksContext, urlProvider, tokenProvider, appdataNetworking,
            appdataNetworking, coverInfoProvider, localItemStore, jsonSerialization,
        )
        BookLibraryRegistration().invoke(bookLibrary)
        val lastAccessedStore = LastAccessedStore(context)
        Provider.lastAccessedStore.set(lastAccessedStore)
        val readingListController = ReadingListController(bookLibrary)
        Provider.readingListController.set(readingListController)
        val readingListHost = DefaultReadingListHost(context)
        // With a reading list sync URL, the list syncs through server and event files; without
        // one, the host store alone keeps it. The same DefaultReadingListHost is used either way.
        readingListController.setReadingListStore(
            appconfig.readingListSyncUrl?.let { url ->
                ReadingListSyncService(
                    ReadingListSyncNetworking(
                        url, appdataNetworking, tokenProvider,
                        TokenProvider.TokenRequestTrigger.READING_POSITION_OPERATION, appdataNetworking, gson,
                    ),
                    ReadingListSyncServerDiskStore(
                        FileProvider.readingListItemsFile(context, filesDir), gson, backgroundExecutor, mainExecutor,
                    ),
                    ReadingListEventStore(
                        FileProvider.readingListEventsFile(context, filesDir), gson, backgroundExecutor, mainExecutor,
                    ),
                    readingListHost,
                )
            } ?: ReadingListHostStore(readingListHost)
        )
        // Uses the same networking and disk classes as the reading list sync, on separate files,
        // and is built only when readBooksListSyncUrl is set.
        val readBooksListStore = appconfig.readBooksListSyncUrl?.let { url ->
            ReadBooksListStore(
                ReadingListSyncNetworking(
                    url, appdataNetworking, tokenProvider,
                    TokenProvider.TokenRequestTrigger.READING_POSITION_OPERATION, appdataNetworking, gson,
                ),
                ReadingListSyncServerDiskStore(
                    FileProvider.readBooksListItemsFile(context, filesDir), gson, backgroundExecutor, mainExecutor,
                ),
                ReadingListEventStore(
                    FileProvider.readBooksListEventsFile(context, filesDir), gson, backgroundExecutor, mainExecutor,
                ),
            )
        }
        Provider.readBooksListStore.set(Optional(readBooksListStore))
        // Completion tracking listens to audiobook player events and to both the books and EPUB3
        // analytics; it also gets the editions logger's didCompleteEdition when an editions
        // context has one.
        readBooksListStore?.let {
            val completionListener = BookCompletionListener(it, editionsBooksContext?.eventLogger?.didCompleteEdition)
            bookLibrary.addAudiobookPlayerEventListener(completionListener)
            bookLibrary.addBooksAnalyticsListener(completionListener)
            bookLibrary.addEpub3AnalyticsListener(completionListener)
        }
        // Added in every configuration, unlike the completion listener above.
        bookLibrary.addAudiobookPlayerEventListener(audioPlayerGateway)

        // Reading and listening positions
        val positionSyncService = appconfig.readingPositionSyncUrl?.let { url ->
            val gson = gson.newBuilder().registerTypeAdapter(PositionMediaType::class.java, MediaTypeSerialization()).create()
            val networking = PositionSyncNetworking(url, appdataNetworking, appdataNetworking, gson, tokenProvider)
            val reducerContext = PositionSyncReducerContext(
                delay = PositionSyncDelay(),
                localStore = PositionSyncLocalStore(
                    backgroundExecutor, FileProvider.readingPositionServerStateFile(context, filesDir),
                    FileProvider.readingPositionStateFile(context, filesDir), gson, mainExecutor,
                ),
                mainExecutor = mainExecutor,
                networking = networking,
            )
            // The reducer store runs on the main looper. The trailing lambda receives a URL from
            // the service, stores it as the networking's baseURL and returns it unchanged.
            PositionSyncService(
                PositionEventBridge(bookLibrary),
                ReducerStore(PositionSyncState(), Reducer(reducerContext::reduce), Looper.getMainLooper()),
            ) { setPositionSyncBaseUrl(networking, it) }
        }
        Provider.positionSyncService.set(Optional(positionSyncService))
        // The synced reading position provider is set on the library before the service is
        // started.
        positionSyncService?.let {
            bookLibrary.setSyncedReadingPositionProvider(SyncedReadingPositionProvider(it))
            it.start()
        }
        val bookPositions = BookPositions(bookLibrary)
        Provider.bookPositions.set(bookPositions)
        // The read-books store is passed as an Optional, which is empty when there is no sync URL.
        LibraryFilterControllerRegistration(context, readingListController, lastAccessedStore)
            .invoke(Optional(readBooksListStore), appContentProvider, bookPositions)

        // Opening, access and the item lookups
        val bookOpeningAccessCheck = BookOpeningAccessCheck(appdataNetworking, appdataNetworking, networkStateProvider, urlProvider)
        // The book opening and the editions event logger are passed as given, and either may be
        // null.
        Provider.bookLoadingController.set(
            BookLoadingController(
                bookLibrary, tokenProvider, bookOpening, readingListController, lastAccessedStore,
                bookOpeningAccessCheck, editionsBooksContext?.eventLogger,
            )
        )
        editionsBooksContext?.eventLogger?.let { Provider.editionsEventLogger.set(it) }
        // Playlists need playlistsSyncUrl. Track metadata uses trackMetadataUrl, or the playlists
        // URL when that is missing. The store is told to load as soon as it is built.
        Provider.playlistStore.set(Optional(appconfig.playlistsSyncUrl?.let { url ->
            PlaylistStore(
                PlaylistsNetworking(url, appdataNetworking, tokenProvider, TokenProvider.TokenRequestTrigger.PLAYLISTS, appdataNetworking, gson, preferences),
                PlaylistsDiskStore(
                    FileProvider.playlistsDirectory(context, filesDir), gson,
                    Schedulers.from(mainExecutor), Schedulers.from(backgroundExecutor),
                ),
                PlaylistsAudiobooksGateway(
                    bookLibrary.audiobookLibrary,
                    TrackMetadataNetworking(
                        appconfig.trackMetadataUrl ?: url, appdataNetworking, appdataNetworking, tokenProvider,
                        TokenProvider.TokenRequestTrigger.PLAYLISTS, gson,
                    ),
                    coverInfoProvider, lastAccessedStore, bookOpening, networkStateProvider,
                ),
            ).apply { load() }
        }))
        // ItemProvider receives the Provider entry for playlists, not its current value.
        Provider.itemProvider.set(ItemProvider(bookLibrary, Provider.playlistStore))
        // setPrefixUrl is called with ratingsPrefixUrl straight after construction.
        val ratingsProvider = appconfig.ratingsPrefixUrl?.let {
            RatingsProvider(
                context, appdataNetworking, appdataNetworking, preferences, tokenProvider, gson,
                backgroundExecutor, mainExecutor, bookLibrary,
            ).apply { setPrefixUrl(it) }
        }
        Provider.ratingsProvider.set(Optional(ratingsProvider))
        // Built when either recommendation URL exists, and the missing one becomes null. For
        // example, with only productRecommendationUrl set, RecommendationsProvider gets null and a
        // networking built with false.
        val recommendationsFetch = if (appconfig.customerRecommendationUrl != null || appconfig.productRecommendationUrl != null) {
            CompositionRecommendationsFetch(
                RecommendationsProvider(
                    appconfig.customerRecommendationUrl?.let {
                        RecommendationsNetworking(it, true, appdataNetworking, appdataNetworking, tokenProvider, gson)
                    },
                    appconfig.productRecommendationUrl?.let {
                        RecommendationsNetworking(it, false, appdataNetworking, appdataNetworking, tokenProvider, gson)
                    },
                )
            )
        } else {
            null
        }
        Provider.recommendationsFetch.set(Optional(recommendationsFetch))
        // Related items need the recommendations fetch and are cached under the cache directory;
        // without a fetch the entry is empty.
        Provider.relatedItemsProcessor.set(Optional(recommendationsFetch?.let {
            RelatedItemsProcessor(it, appContentProvider, File(context.cacheDir, "booklibraryui-related"), mainExecutor, backgroundExecutor)
        }))
        // Receives the composition Provider entry and appContentUpdated, which applyContentState
        // feeds.
        Provider.bookLibraryCategories.set(
            BookLibraryCategories(
                true,
                Provider.compositionProvider, appContentUpdated,
            )
        )

        // Analytics
        val loggers = listOfNotNull<LibraryEventLogger>(
            analyticsEventListener?.let { BooksAnalyticsEventForwarder(it) },
        )
        val eventLogger = BooksMultiAnalytics(loggers)
        Provider.eventLogger.set(Optional(eventLogger))
        // The categories entry was set just above, so the !! holds.
        Provider.bookEventLogger.set(Optional(BookEventLogger(bookLibrary, eventLogger, bookMetadataProvider, Provider.bookLibraryCategories.get()!!)))

        // Must be assigned before downloadAppContent below, which does nothing while services is
        // null.
        services = Services(
            bookLibrary,
            AppContentDownload(Provider.ratingsProvider, Provider.compositionProvider, networkStateProvider, appconfigStore, extraCompositions),
            readingListController, positionSyncService, readBooksListStore,
        )
        // The library load, the remote reading list refresh and the content download start only
        // after the Provider entries above are set.
        bookLibrary.load()
        readingListController.refreshRemoteReadingList()
        downloadAppContent()
    }

    /** Downloads the app's compositions; the content state follows the result. */
    private fun downloadAppContent() {
        // Before onAppconfig has run, nothing is downloaded and the content state is left as it
        // is.
        val download = services?.appContentDownload ?: return
        // The state shows waiting until the success or error handler below moves it on.
        contentState.onContentWaitingForUpdate()
        download.download().subscribeBy(
            onSuccess = { onAppContentDownloaded(this, it) },
            onError = { contentState.onContentFetchFailed() },
        )
    }

    /**
     * Only swaps the target of the delegating tokenProvider, so services that are already built
     * use the new provider without being rebuilt.
     */
    fun updateTokenProvider(tokenProvider: TokenProvider) {
        currentTokenProvider = tokenProvider
    }

    /**
     * Shows the library in view and first starts the services if needed. contents defaults to
     * Tab.defaultTabs and the selected tab to its first entry; an empty contents list with no
     * selectedTabTitle throws NoSuchElementException from first().
     */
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
        this.fragmentManager = fragmentManager
        // Any view shown before is torn down first: its subscriptions are cleared and its
        // controller destroyed, so only one library view is live at a time.
        viewDisposeBag.clear()
        viewController?.onDestroyView()
        // The tab bar is always at the top. The controller shares contentState and gets the
        // featuredHeaderViewUpdater set at this moment. Its miniplayer, if it has one, receives
        // every audio player state until the view is replaced or destroyed.
        viewController = BookLibraryViewController(
            this, activity, view, fragmentManager, TabBarType.TOP, contents, selectedTabTitle,
            configuration, contentState, actionBarController, featuredHeaderViewUpdater,
        ).also { controller ->
            controller.miniplayerController?.let { miniplayer ->
                audioPlayerGateway.state.subscribeBy { updateMiniplayer(miniplayer, it) }.disposeIn(viewDisposeBag)
            }
        }
        // Tells collectors of actionBarUpdated that a new action bar provider exists.
        actionBarUpdatedFlow.tryEmit(Unit)
    }

    /**
     * Tears down the shown view only when activity is null or is the very Activity it was shown
     * in. For example, if activity B shows the library before activity A's destruction is
     * reported, onDestroyView(A) leaves B's view alone.
     */
    fun onDestroyView(activity: Activity?) {
        val controller = viewController ?: return
        if (activity == null || controller.activity === activity) {
            viewDisposeBag.clear()
            controller.onDestroyView()
            viewController = null
            fragmentManager = null
        }
    }

    /**
     * Only true has an effect: the view controller verifies its state after an activity restore.
     * false does nothing.
     */
    fun setLibraryVisible(visible: Boolean) {
        if (visible) viewController?.verifyStateAfterActivityRestore()
    }

    /**
     * Tells the colour and font providers of a change, then signals actionBarUpdated.
     */
    fun updateColorsAndFonts() {
        ColorProvider.notifyChange()
        FontProvider.notifyChange()
        actionBarUpdatedFlow.tryEmit(Unit)
    }

    /** After a log-out: the user's reading list, read books and positions are cleared. */
    fun resetUserState() {
        // Before the services exist there is nothing to clear; the shown view is reset either way.
        services?.let {
            it.readingListController.clear()
            it.readBooksListStore?.clear()
            it.positionSyncService?.clearUserState()
        }
        viewController?.resetViewState()
    }

    fun hasTab(tab: Tab): Boolean = viewController?.hasTab(tab) ?: false

    /** Back one screen in the shown library's visible tab; false at its root or when no library is shown. */
    fun handleBackPressed(): Boolean = viewController?.handleBackPressed() ?: false

    fun openTab(tab: Tab) {
        viewController?.openTab(tab)
    }

    /** Opens [fragment] on top of the visible tab's screens; back returns to the previous one. */
    fun openFragmentInCurrentTab(fragment: Fragment) {
        // Takes the first TabFragment that is added and not hidden; with no manager or no such
        // tab, the call returns silently.
        val tab = fragmentManager?.fragments?.filterIsInstance<TabFragment>()?.firstOrNull { it.isAdded && !it.isHidden }
            ?: return
        // Replaces the content of the tab's own container and adds a back stack entry, so back
        // stays within that tab. commitAllowingStateLoss avoids the exception that a commit after
        // the host has saved its state would throw, but the transaction may then not be restored.
        tab.childFragmentManager.beginTransaction()
            .replace(CommonR.id.tab_fragment_container, fragment)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    fun openAudioPlayerWithItemGuid(guid: Guid) {
        // The view controller is read when the item provider answers, so if the view is torn down
        // in between, nothing is opened.
        Provider.itemProvider.get { viewController?.openAudioPlayerWithItemGuid(it.item(guid)) }
    }

    companion object {
        /**
         * Composition name looked for in appContentCompositions to set AppContentProvider's last
         * argument.
         */
        private const val MUSIC_COMPOSITION = "_music"
        /**
         * Fallback cover size used in onAppconfig, 300 wide by 450 high, when no UI configuration
         * gives one.
         */
        private const val DEFAULT_COVER_WIDTH = 300
        private const val DEFAULT_COVER_HEIGHT = 450

        /** After the content download: with an editions context, the state waits for the editions' start too. */
        @JvmStatic
        internal fun onAppContentDownloaded(controller: BookLibraryController, availability: AppContentDownload.CompositionAvailability) {
            // Only AVAILABLE counts as ready; any other availability is logged and becomes FAILED.
            val state = if (availability == AppContentDownload.CompositionAvailability.AVAILABLE) {
                ContentState.State.READY
            } else {
                Log.warn { appContentUnavailableMessage() }
                ContentState.State.FAILED
            }
            val initToken = controller.editionsBooksContext?.initToken
            // Without an editions init token, the state is applied at once as if init had
            // completed. With one, each initCompleted value goes to a ContentStateApplication
            // built with this state, through a subscription kept in disposeBag.
            if (initToken == null) {
                applyContentState(controller, state, EditionsInitToken.InitCompletion.COMPLETED)
            } else {
                val apply = ContentStateApplication(state, controller)
                initToken.initCompleted.subscribeBy { apply.invoke(it) }.disposeIn(controller.disposeBag)
            }
        }

        @JvmStatic
        fun applyContentState(
            controller: BookLibraryController,
            state: ContentState.State,
            completion: EditionsInitToken.InitCompletion,
        ) {
            // WAITING wins over the download's state, so READY with a WAITING init still shows
            // waiting. Only READY with any other completion marks the content ready; every other
            // case marks it failed.
            when {
                completion == EditionsInitToken.InitCompletion.WAITING -> controller.contentState.onContentWaitingForUpdate()
                state == ContentState.State.READY -> {
                    controller.contentState.onContentReady()
                    // The music composition (playlists' tracks) is read from the compositions just downloaded.
                    Provider.appContentProvider.get()?.updateMusicComposition()
                    // Emitted after the music composition update, so subscribers to
                    // appContentUpdated see the new content in place.
                    controller.appContentUpdated.onNext(Unit)
                }
                else -> controller.contentState.onContentFetchFailed()
            }
        }

        @JvmStatic
        fun appContentUnavailableMessage(): String = "App content compositions are not available."

        @JvmStatic
        fun registerCoverImageLoading(picasso: Picasso) {
            Provider.coverImageLoading.set(CoverImageLoading(picasso))
        }

        @JvmStatic
        fun registerBookLibrary(bookLibrary: BookLibrary) {
            Provider.bookLibrary.set(bookLibrary)
        }

        @JvmStatic
        fun appconfigUnavailableMessage(): String = "Book library appconfig is not available."

        /**
         * Builds the filter controller with the read-books store taken out of the Optional and
         * cast to ReadBooksListStore?, so a value of another type throws ClassCastException.
         * Whether downloads outside the reading list show in the downloaded tab comes from a
         * boolean resource.
         */
        @JvmStatic
        fun registerLibraryFilterController(
            context: Context,
            readingListController: ReadingListController,
            lastAccessedStore: LastAccessedStore,
            readBooksListStore: Optional<*>,
            appContentProvider: AppContentProvider,
            bookPositions: BookPositions,
        ) {
            Provider.libraryFilterController.set(
                LibraryFilterController(
                    readingListController, lastAccessedStore, readBooksListStore.value as ReadBooksListStore?,
                    context.resources.getBoolean(R.bool.booklibraryui_show_non_reading_list_downloads_in_downloaded_tab),
                    appContentProvider, bookPositions,
                )
            )
        }

        /**
         * Sets the URL as the networking's base URL and returns it unchanged, so it fits a
         * callback that must give back the URL.
         */
        @JvmStatic
        internal fun setPositionSyncBaseUrl(networking: PositionSyncNetworking, url: URL): URL {
            networking.baseURL = url
            return url
        }

        /**
         * Forwards one player state to the miniplayer; showLibraryInView subscribes it to every
         * gateway state.
         */
        @JvmStatic
        fun updateMiniplayer(miniplayerController: MiniplayerController, state: AudioPlayerGateway.StateContainer) {
            miniplayerController.onPlaybackStateChanged(state)
        }

        /**
         * A contextual registration: Guid values that are serialized through the module's
         * contextual lookup use GuidSerializer.
         */
        @JvmStatic
        fun registerGuidSerializer(builder: SerializersModuleBuilder) {
            builder.contextual(Guid::class, GuidSerializer)
        }
    }
}
