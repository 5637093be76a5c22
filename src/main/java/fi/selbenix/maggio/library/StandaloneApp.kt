/*
 * Launches and runs one app instance. It builds the app's services from the app config and stores
 * them on an AsyncProvider, which the init block installs as Provider.async. It also reacts when
 * the app moves between foreground and background. init() starts a coroutine that reads the app
 * set info and an ad manager, runs initApplication, and then calls continueLaunch. initApplication
 * configures the components in an order where later steps read what earlier steps stored.
 * continueLaunch waits for five prerequisites together and retries after five seconds if any of
 * them fails. On success it sets up news networking, reports the app ready and starts the
 * analytics session. The asyncProvider, disposeBag, scope and the nullable component fields are
 * shared by all these steps, and invalidate() clears them and cancels the scope last.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import fi.selbenix.Richie
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.playservices.AppSetIdProvider
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.common.webview.CustomWebViewUserAgentHolder
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory
import fi.selbenix.maggio.library.bookmarks.BookmarksSetup
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.books.BooksResourceProvider
import fi.selbenix.maggio.library.books.BooksTokenProvider
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.editions.EditionsDownloadFailurePaywallPresenter
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProviderImpl
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.createActivityLoggersCreator
import fi.selbenix.maggio.library.event.createLoggers
import fi.selbenix.maggio.library.event.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.login.oauth2.OAuth2TokenProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.createPrivacyPolicyConsent
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingControllerProvider
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.MergeAssetAccess
import fi.selbenix.maggio.library.news.MergeCallerFactory
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingArticleData
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.cache.ManualNewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.NewsCacheDatabase
import fi.selbenix.maggio.library.news.cache.NewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.cache.maxScreenSizeForNewsCache
import fi.selbenix.maggio.library.news.cache.vacuumNewsCache
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesRelatedFeedsUpdater
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationUtils
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.chromium.net.CronetEngine

/**
 * The constructor only stores its arguments and runs the init block; nothing is configured until
 * init() is called. After invalidate() the scope is cancelled and the disposable bag is disposed,
 * so coroutines and subscriptions started afterwards on this instance do not live.
 */
@Suppress("TooManyFunctions")
class StandaloneApp(
    private val application: Application,
    val applicationLifecycle: ApplicationLifecycle,
    private val appConfig: AppConfig,
    outerScope: CoroutineScope,
    private val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager,
    globalPreferences: SharedPreferences,
    private val appdataNetworking: AppdataNetworking,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val toastPoster: ForegroundToastPoster,
    private val appInstallIdentifier: AppInstallIdentifier,
    private val localeContext: LocaleContext,
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
    private val screenTracker: ScreenTracker,
    private val engine: CronetEngine,
    val launchLogListener: AppLaunchLogForwarder,
    standaloneState: StandaloneState,
    private val assetPackProvider: AssetPackProvider,
    private val richie: Richie,
) {
    /**
     * Every coroutine and flow this class starts runs in this scope, so cancelling it in
     * invalidate() stops them all at once.
     */
    private val scope = outerScope
    private val sharedPreferences = globalPreferences
    private val appState = standaloneState

    /**
     * This handler is used only to post launch retries from continueLaunch. invalidate() removes
     * all of its callbacks so that a pending retry cannot run after teardown.
     */
    private val launchContinuationRetryHandler = Handler(Looper.getMainLooper())

    /**
     * This executor is used only by registerLaunchEvent, so the first-launch bookkeeping in the
     * shared preferences runs off the thread that finished the launch.
     */
    private val backgroundExecutor = ExecutorPool.cpuExecutor

    /**
     * continueLaunch asks this listener for the Firebase id as the first of its five launch
     * prerequisites.
     */
    private val firebaseTokenUpdateListener =
        FirebaseTokenUpdateListener(sharedPreferences, launchLogListener)

    /**
     * It is checked on each return to the foreground, and the remote updates are skipped when no
     * internet connection is reported.
     */
    private val networkStateProvider = NetworkStateProvider(application)

    /**
     * This subject is completed by appLaunchEntitlementsRefreshCompleted in three cases: when the
     * first entitlements update arrives, when there is no entitlements URL, or when the refresh
     * was not started. A SingleSubject keeps its value, so a retried continueLaunch sees it as
     * already done and does not wait again.
     */
    private val waitForAppLaunchEntitlementsRefresh = SingleSubject.create<Unit>()

    /**
     * The selector is built from the launch config and handed to ConfigSelectorHolder in the init
     * block below.
     */
    private val n3kConfigSelector = ConfigSelector.makeLive(appConfig)

    /**
     * The foreground refresh path tells this notifier about finished feed updates. The launch
     * refresh path does not.
     */
    private val updateNewsFeedsNotifier = NewsFeedsUpdatedNotifier()

    /**
     * The same updater serves both the after-launch refresh and every later foreground refresh.
     */
    private val newsFeedsUpdater = NewsFeedsUpdater(userProfile, sharedPreferences)

    /**
     * This is the registry that the configure steps write their results into. Other code reaches
     * it through Provider.async, so clearing that reference in invalidate() hides all of it at
     * once.
     */
    private val asyncProvider = AsyncProvider()

    /**
     * All Rx subscriptions and the components that take a disposeBag share this bag. Disposing it
     * in invalidate() ends them together, and anything added to it after that is disposed right
     * away.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * The init block runs during construction, after the properties above it are set.
     * Provider.async therefore already points at this instance's provider before init() configures
     * anything.
     */
    init {
        Provider.async = asyncProvider
        asyncProvider.newsFeedsUpdatedNotifier = updateNewsFeedsNotifier

        ConfigSelectorHolder.inject(n3kConfigSelector)
    }

    /**
     * These fields are filled during the launch and set back to null by invalidate(). A null value
     * means the feature was not configured or has been torn down.
     */
    private var privacyPolicyConsentListener: PrivacyPolicyConsentListener? = null
    private var reviewPromptManager: ReviewPromptManager? = null
    private var savedArticlesRelatedFeedsUpdater: SavedArticlesRelatedFeedsUpdater? = null
    private var accessLevelAnalytics: AccessLevelAnalytics? = null
    private var newsOfflinePrecacher: NewsOfflinePrecacher? = null
    private var editionsStandalone: EditionsStandalone? = null
    private var newsFeedQueue: URLDownloadQueue? = null

    /**
     * This flag stays false until the first onAppToForeground call. That call only sets it, so the
     * launch itself does not also count as a return to the foreground.
     */
    private var appLaunched = false

    /**
     * This method is called from the success handler of continueLaunch, once the Cronet engine is
     * known. With no remote articles base URL, or with no feed provider factory, it clears both
     * newsNetworking and settingsNewsCache. Otherwise it publishes the networking and also sets up
     * the settings cache when a news cache exists.
     */
    private fun configureNewsNetworking(
        appConfig: AppConfig,
        asyncProvider: AsyncProvider,
        cronetEngine: CronetEngine,
    ) {
        // The cache is created only the first time and then reused, so a retried launch does not
        // open a second database. createNewsCache can give null when the storage location has no
        // cache file, and then the cache-dependent branch below is skipped.
        val newsCache = Provider.newsCache.getOrSet {
            createNewsCache()
        }

        val newsConfiguration = appConfig.newsConfig
        val baseUrl = newsConfiguration?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl
        if (baseUrl != null) {
            // The `!!` requires the analytics context provider, which initApplication sets through
            // configureAnalytics before continueLaunch can get here. A transformer is built for
            // any non-null function string here, including a blank one.
            val feedTransformer = appConfig.newsConfig?.feedFilterFunctionJs?.let { functionString ->
                FeedTransformer(
                    functionString,
                    asyncProvider.analyticsContextProvider!!,
                )
            }
            // configureNewsFeedProviderHolder sets this factory during initApplication. Without it
            // the precachers cannot build feed providers, so news networking is turned off
            // altogether.
            val newsFeedProviderFactory = asyncProvider.newsFeedProviderFactory
            if (newsFeedProviderFactory == null) {
                asyncProvider.settingsNewsCache = null
                asyncProvider.newsNetworking = null
                return
            }

            // The cache's maximum screen size is read once here and captured by the image URL
            // scaler below.
            val maxScreenSize = application.maxScreenSizeForNewsCache()

            val newsNetworking = NewsNetworking(
                connectionProvider = NewsNetworking.CronetConnectionProvider(cronetEngine),
                feedTransformer = feedTransformer,
                remoteArticlesDownloadBaseURL = baseUrl,
                newsCache = newsCache,
                // Article images are fetched scaled to the largest screen size (the cache's size).
                scaledUrlProvider = { imageUrl ->
                    ScaledImageUrlProvider.scaledImageUrl(imageUrl, maxScreenSize, 1)
                },
            )
            // The networking is published before the cache-dependent setup. The paywall's
            // full-article lookup therefore works even when there is no news cache.
            asyncProvider.newsNetworking = newsNetworking

            if (newsCache != null) {
                // The feed URLs are recomputed from the tabs of the tab groups on each call. The
                // set removes duplicates. For example, two tabs with the same URL give one entry.
                val newsFeedUrls: () -> Collection<URL> = {
                    userProfile.tabConfigurationsFilteredWithTabGroups.orEmpty()
                        .mapNotNull { tabConfiguration -> tabConfiguration.newsFeedConfig?.url?.let { URL(it) } }
                        .toSet()
                }
                if (newsFeedUrls != newsOfflinePrecacher?.newsFeedUrls) {
                    // The previous precacher is stopped before it is replaced, so this instance
                    // keeps only one automatic precacher running.
                    newsOfflinePrecacher?.stop()
                    // The automatic precacher gets the URL set evaluated right now, while the
                    // manual one below gets the function and re-reads the tabs whenever it needs
                    // them. onPrecacheUpdated reads asyncProvider.settingsNewsCache at call time.
                    // It therefore refreshes the settings cache created a few lines below, or does
                    // nothing if that field is null.
                    newsOfflinePrecacher = NewsOfflinePrecacher(
                        application = application,
                        newsCache = newsCache,
                        newsFeedUrls = newsFeedUrls(),
                        newsNetworking = newsNetworking,
                        newsFeedsUpdatesObserver = NewsFeedsUpdatesObserver(userProfile, sharedPreferences),
                        onPrecacheUpdated = { asyncProvider.settingsNewsCache?.refresh() },
                    )
                    newsOfflinePrecacher?.start()
                }

                // Each feed URL gets its provider from the shared factory with no merge
                // configuration and an empty set, so manual precaching fetches the plain feed for
                // every tab URL.
                val manualNewsOfflinePrecacher = ManualNewsOfflinePrecacher(
                    context = application,
                    newsCache = newsCache,
                    newsNetworking = newsNetworking,
                    providerFactory = { url ->
                        newsFeedProviderFactory.getNewsFeedProvider(url.toString(), null as NewsFeedMergeConfiguration?, emptySet())
                    },
                    newsFeedUrls = newsFeedUrls,
                )

                // The settings cache ties the manual precacher to analytics and to the cache
                // contents. onPrecacheUpdated above refreshes it.
                val settingsNewsCache = SettingsNewsCache(
                    scope = scope,
                    analytics = LibraryAnalytics,
                    newsCache = newsCache,
                    manualNewsOfflinePrecacher = manualNewsOfflinePrecacher,
                )
                asyncProvider.settingsNewsCache = settingsNewsCache
            } else {
                // A missing news cache means no precaching. The networking stays set, but the
                // settings screen gets no cache object.
                asyncProvider.settingsNewsCache = null
            }
        } else {
            asyncProvider.settingsNewsCache = null
            asyncProvider.newsNetworking = null
        }
    }

    /**
     * Only with a connection does this start the coordinator's update, check for a forced restart
     * and refresh the feeds, books and editions. onFinishedUpdatingData and the feeds-updated
     * notice both wait for the feed update's completion callback. Saved articles are updated even
     * when offline.
     */
    private fun performRemoteDataUpdatesOnForegrounding() {
        if (networkStateProvider.isInternetConnectionAvailable()) {
            remoteDataUpdateCoordinator.onStartedUpdatingData()
            // This uses the app config currently held by the user profile, not the launch config.
            // initApplication saved the launch config's identifier through
            // AppUtils.saveForceForegroundRestartIdentifier, and this call compares against it.
            userProfile.appConfig?.let { currentAppConfig ->
                AppUtils.restartAppIfIdentifierHasChanged(application, currentAppConfig.forceForegroundRestartIdentifier)
            }
            newsFeedsUpdater.updateNewsFeeds {
                remoteDataUpdateCoordinator.onFinishedUpdatingData()
                updateNewsFeedsNotifier.feedsUpdated()
            }
            // The controller is null when books were not configured or the books SDK failed to
            // start, and then this step is skipped.
            BooksGateway.bookLibraryController()?.updateColorsAndFonts()
            editionsStandalone?.updateFeed()
        }
        updateSavedArticles()
    }

    /**
     * The launch-time counterpart of the foreground refresh. It runs without a connectivity check,
     * a restart check, a feeds-updated notice or a books update, and the coordinator's finish is
     * tied to the feed update's callback.
     */
    private fun refreshContentAfterLaunch() {
        remoteDataUpdateCoordinator.onStartedUpdatingData()
        newsFeedsUpdater.updateNewsFeeds {
            remoteDataUpdateCoordinator.onFinishedUpdatingData()
        }
        editionsStandalone?.updateFeed()
        updateSavedArticles()
    }

    /**
     * Called from initApplication. It builds the news download queue and the lookups that map a
     * tab to its feed, then configures the global NewsFeedProviderFactoryHolder with them. It also
     * sets up the article driver factory used for styling. The feed provider factory and the
     * styling provider are published on asyncProvider for configureNewsNetworking and other
     * readers.
     */
    private fun configureNewsFeedProviderHolder(
        appConfig: AppConfig,
        mraidFileProvider: () -> File?,
        savedArticlesService: SavedArticlesService?,
        entitlementsProvider: EntitlementsProvider?,
        oAuth2LoginManager: OAuth2LoginManager?,
        analyticsContextProvider: AnalyticsContextProvider,
    ) {
        // The queue gets a disk cache of 100 × 1024 × 1024 = 104,857,600 bytes in the "news-feeds"
        // cache folder. It is kept in newsFeedQueue so that invalidate() can shut it down.
        val newsRequestQueue = URLDownloadQueue(
            "news_feeds",
            application,
            cacheConfig = CronetFactory.CacheConfig(
                File(application.cacheDir, "news-feeds"),
                cacheSize = 100L * 1024L * 1024L,
            ),
        ).also { newsFeedQueue = it }

        // The "maggionews" folder under filesDir is deleted on every configuration, before
        // maggioNewsDir() chooses the asset resource directory. That choice falls back to filesDir
        // itself, not this folder.
        File(application.filesDir, "maggionews").also { Helpers.deleteDirectory(it) }

        // This snapshot of the tab configurations is what the three lookups below search. Tabs
        // changed later are not seen by them until this method runs again.
        val tabConfigs = userProfile.tabConfigurations.orEmpty()

        val newsConfig = appConfig.newsConfig

        // Null, empty and blank function strings all give no transformer, so the feeds are then
        // used unfiltered.
        val feedTransformer =
            newsConfig?.feedFilterFunctionJs.takeUnless { it.isNullOrBlank() }?.let { functionString ->
                FeedTransformer(
                    functionString = functionString,
                    analyticsContextProvider = analyticsContextProvider,
                )
            }
        // These lookups use the tab configurations captured when this method runs. The first entry
        // with a matching tab id (or feed URL) wins, and an unknown one gives null.
        val feedURLBuilder = { tabId: String ->
            tabConfigs.firstOrNull { it.identifier == tabId }?.newsFeedConfig?.url
        }
        // This is the same lookup as feedURLBuilder, but it returns the merge configuration of the
        // matching tab's feed.
        val mergeProviderBuilder = { tabId: String ->
            tabConfigs.firstOrNull { it.identifier == tabId }?.newsFeedConfig?.mergeConfig
        }
        // The lookup goes the other way, by feed URL. If two tabs share a URL, the feed config of
        // the first one is returned.
        val configProvider = { url: String ->
            tabConfigs.firstOrNull { it.newsFeedConfig?.url == url }?.newsFeedConfig
        }
        // The result holds the names of the tab groups whose type is EDITABLE_FEED, in config
        // order. For example, groups A (EDITABLE_FEED) and B (any other type) give ["A"]. It is
        // null when the config has no tab groups.
        val editableSections = appConfig.tabGroups
            ?.mapNotNull { tabGroup ->
                if (tabGroup.type == TabGroupConfig.Type.EDITABLE_FEED) tabGroup.name else null
            }

        // Impression beacons are sent through the same news queue, so they share its connection
        // and cache.
        val impressionReceiver = ImpressionBeaconPoster.makeURLDownloading(
            urlDownloadQueue = newsRequestQueue,
        )
        // Only the first asset pack emission is used. If the observable completes without any,
        // singleOrError fails the merge asset access. The merge work runs on the computation
        // scheduler, and its downloads go through the news queue.
        val mergeCallerFactory = MergeCallerFactory(
            assetPackProvider.assetPackObservable
                .take(1)
                .singleOrError()
                .map { assetPack -> MergeAssetAccess.newWithAssetPack(assetPack) },
            Schedulers.computation(),
            UrlSingleFactory.make(newsRequestQueue),
        )

        // The shared state storage is created only if nothing has created it yet.
        // configureAnalytics does the same, and it runs earlier in initApplication, so normally
        // that step creates it and this one reuses it.
        val sharedStateStorage = asyncProvider.sharedStateStorage ?: SharedStateStorage().also { asyncProvider.sharedStateStorage = it }

        NewsFeedProviderFactoryHolder.configure(
            urlDownloadQueue = newsRequestQueue,
            mraidFileProvider = mraidFileProvider,
            assetResourceDir = maggioNewsDir(),
            feedTransformer = feedTransformer,
            feedURLBuilder = feedURLBuilder,
            mergeProviderBuilder = mergeProviderBuilder,
            configProvider = configProvider,
            mergeCallerFactory = mergeCallerFactory,
            editableSectionIds = editableSections,
            impressionReceiver = impressionReceiver,
            applicationLifecycle = applicationLifecycle,
            entitlementsProvider = entitlementsProvider,
            oAuth2LoginManager = oAuth2LoginManager,
            disposable = disposeBag,
            scope = scope,
            sharedStateStorage = sharedStateStorage,
        )
        // The factory is read back from the holder right after configure. configureNewsNetworking
        // and the precachers depend on this field being non-null.
        asyncProvider.newsFeedProviderFactory = NewsFeedProviderFactoryHolder.getFactory()

        // Without a saved articles service the drivers get a default SavedArticles. Otherwise they
        // see the service's article stream, and toggling an id goes to the service.
        val savedArticles = if (savedArticlesService != null) {
            val savedArticlesObservable = savedArticlesService.articles
            SavedArticles(
                currentArticles = savedArticlesObservable,
                toggle = { articleId: String -> savedArticlesService.toggleArticle(articleId) },
            )
        } else {
            SavedArticles()
        }

        // The 24-hour setting is read once here. A later change of the system setting reaches the
        // date formatter only when this method runs again.
        val is24Hour = DateFormat.is24HourFormat(application.applicationContext)
        val dateFormatter = DateFormatter(is24Hour, localeContext)
        val newsArticleDateFormatter = NewsArticleDateFormatter(dateFormatter)

        val newsArticleDriverFactory = DriverFactory(
            articleDateFormatter = newsArticleDateFormatter,
            clock = NormalClock(),
            eventWriter = LibraryAnalytics,
            typefaceMetrics = TypefaceMetrics(),
            savedArticles = savedArticles,
            sharedStateStorage = sharedStateStorage,
        )

        // The factory lambda returns the same driver factory instance on every call, so all
        // styling controllers share one date formatter, clock and saved-articles view.
        FeedStylingControllerHolder.setFactory(
            factory = { newsArticleDriverFactory },
        )
        asyncProvider.feedStylingControllerProvider = FeedStylingControllerHolder.provider
    }

    /**
     * The news networking uses the engine that LibraryApplication created for the app instance.
     */
    private fun configureNewsCronetEngine(): Single<CronetEngine> = Single.just(engine)

    /**
     * The isCompleted guard makes the step report and onSuccess happen once. Later entitlements
     * updates, which also call this method, change nothing.
     */
    private fun appLaunchEntitlementsRefreshCompleted() {
        if (!waitForAppLaunchEntitlementsRefresh.isCompleted) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
            waitForAppLaunchEntitlementsRefresh.onSuccess(Unit)
        }
    }

    /**
     * Prepares the Editions SDK if enabled through the App Config
     */
    private fun prepareEditions(
        appConfig: AppConfig,
        asyncProvider: AsyncProvider,
    ): Single<Unit> {
        // prepareEditions returns one of continueLaunch's prerequisites and has three outcomes.
        // When the SDK is enabled and not yet in the provider, it is created in a coroutine. When
        // it is already in the provider, only its token provider is replaced. When it is neither,
        // null is published.
        val isEditionsSdkEnabled = appConfig.isEditionsSdkEnabled
        val editionsSdkIsInitialized = Provider.editionsStandalone.isSet
        val editionsErrorAssetMapping = appConfig.editionsErrorAssetMapping
        val oauth2Config = appConfig.oauth2Config

        val oAuth2LoginManager = asyncProvider.oauth2LoginManager
        val entitlementsProvider = asyncProvider.entitlementsProvider

        return if (isEditionsSdkEnabled && !editionsSdkIsInitialized) {
            launchLogListener.onLogChanged("Initializing editions")

            // The token provider is chosen once, before the coroutine starts, and is reused if a
            // previous attempt already created the SDK.
            val tokenProvider = entitlementsProvider.prepareEditionsCreateTokenProvider(oauth2Config, oAuth2LoginManager)

            coroutineSingle(scope) {
                // An instance kept from an earlier attempt is reused, so a retried launch does not
                // create the SDK a second time. Creation can fail inside the coroutine, and the
                // Single then errors, which sends continueLaunch to its retry path.
                val standalone = editionsStandalone ?: EditionsStandalone.create(
                    richie = richie,
                    tokenProvider = tokenProvider,
                    context = application,
                    userProfile = userProfile,
                    downloadFailurePaywallPresenter = EditionsDownloadFailurePaywallPresenter(
                        editionsErrorAssetMapping = editionsErrorAssetMapping,
                    ),
                    toastPoster = toastPoster,
                    localeContext = localeContext,
                    bookmarksGateway = asyncProvider.bookmarksProvider,
                )
                editionsStandalone = standalone
                // A failed start leaves the editions out, so readers get an empty value.
                Provider.editionsStandalone.set(standalone)
            }
        } else {
            // In this branch the token update or the null publish happens right away, when
            // continueLaunch builds its prerequisites, not when the Single is subscribed.
            Single.just(Unit).also {
                if (editionsSdkIsInitialized) {
                    Provider.editionsStandalone.get()?.editions?.updateTokenProvider(
                        tokenProvider = entitlementsProvider.prepareEditionsCreateTokenProvider(
                            oauth2Config = oauth2Config,
                            oAuth2LoginManager = oAuth2LoginManager,
                        ),
                    )
                } else {
                    // The SDK is disabled and was never started, so readers of the holder get
                    // null.
                    Provider.editionsStandalone.set(null)
                }
            }
        }
    }

    /**
     * OAuth2 tokens are used only when both the OAuth2 config and the login manager exist.
     * Otherwise the editions token provider wraps the possibly null entitlements provider. For
     * example, a config without oauth2Config gives EditionsTokenProvider(this). setupOauth2Login
     * creates the manager exactly when oauth2Config is present.
     */
    private fun EntitlementsProvider?.prepareEditionsCreateTokenProvider(
        oauth2Config: OAuth2Config?,
        oAuth2LoginManager: OAuth2LoginManager?,
    ): TokenProvider {
        return if (oauth2Config != null && oAuth2LoginManager != null) {
            OAuth2TokenProvider(oauth2Config.editionsDownloadToken, oAuth2LoginManager, scope)
        } else {
            EditionsTokenProvider(this)
        }
    }

    /**
     * The notification registration and the entitlements refresh run on every call, including the
     * first one.
     */
    fun onAppToForeground() {
        notificationsManager.updateRegistration()
        // This goes through Provider.async, so after invalidate() the refresh is skipped.
        Provider.async?.entitlementsProvider?.refreshEntitlementsIgnoringExpiry()
        // The first call only marks the app as launched; the session resume and data refresh start from the next one
        if (!appLaunched) {
            appLaunched = true
            return
        }
        // A session is resumed only for real returns to the foreground. The first session is
        // started by analyticsStartSession at the end of the launch.
        LibraryAnalytics.apply {
            resumeSession()
            write(Event.create("Did Move To Foreground"))
        }

        performRemoteDataUpdatesOnForegrounding()
    }

    /**
     * The background event is written before endSession so that it belongs to the session being
     * closed. The news cache is then vacuumed on every move to the background.
     */
    fun onAppToBackground() {
        LibraryAnalytics.apply {
            write(Event.create("Did Move To Background"))
            endSession()
        }

        vacuumNewsCache(sharedPreferences)
    }

    /**
     * Provider.async is cleared first, so callbacks that go through it, such as the foreground
     * refresh and the saved articles update, see no services. The pending launch retry is removed
     * before the bag is disposed and the scope cancelled. The scope comes last, so everything
     * before it still runs in a live scope.
     */
    suspend fun invalidate() {
        Provider.async = null

        newsFeedQueue?.shutDown()
        newsFeedQueue = null
        reviewPromptManager = null
        savedArticlesRelatedFeedsUpdater = null
        accessLevelAnalytics = null
        // This drops a pending continueLaunch retry, which would otherwise rebuild the launch
        // after teardown.
        launchContinuationRetryHandler.removeCallbacksAndMessages(null)
        newsOfflinePrecacher?.stop()
        newsOfflinePrecacher = null
        editionsStandalone = null
        privacyPolicyConsentListener = null
        LibraryAnalytics.reset()
        disposeBag.dispose()
        scope.cancel()
    }

    private fun analyticsStartSession() {
        LibraryAnalytics.startSession()
    }

    /**
     * configurePaywall returns null and clears asyncProvider.paywall unless both a paywall
     * configuration and an entitlements provider exist. configureAccessLevelAnalytics receives the
     * result.
     */
    private fun configurePaywall(
        appConfig: AppConfig,
        asyncProvider: AsyncProvider,
        entitlementsProvider: EntitlementsProvider?,
    ): NewsPaywall? {
        val paywallConfiguration = appConfig.paywallConfiguration
        return if (paywallConfiguration == null || entitlementsProvider == null) {
            asyncProvider.paywall = null
            null
        } else {
            // The full-article lookup reads asyncProvider.newsNetworking at call time. Before
            // continueLaunch has succeeded, or when news networking is off, it returns an error
            // Single instead of an article.
            val newsPaywall = NewsPaywall.create(
                context = application,
                newsPaywallMeterConfig = paywallConfiguration.newsPaywallMeterConfig,
                // The full article (with its entitlements) comes from the news networking, which
                // is set up once the launch has its Cronet engine.
                fullArticleProvider = { article ->
                    val articleOfData = `StandaloneApp$$ExternalSyntheticLambda27`(0)
                    asyncProvider.newsNetworking?.articleFeedArticle(article)?.map { articleOfData(it) as NewsArticleFeedArticle }
                        ?: Single.error(IllegalStateException("News networking is not available"))
                },
                entitlementsProvider = entitlementsProvider,
                disposeBag = disposeBag,
            )
            asyncProvider.paywall = newsPaywall

            // Products without an identifier are dropped. For example, products with ids "a" and
            // null give ["a"].
            val subscriptionProductIds = paywallConfiguration.iapProducts?.subscriptionProducts?.mapNotNull { product ->
                product.identifier
            }

            // The purchase manager factory is set only when at least one subscription id exists.
            // With none, the field is left untouched, not cleared.
            if (!subscriptionProductIds.isNullOrEmpty()) {
                asyncProvider.purchaseManagerFactory = PurchaseManagerFactory(
                    subscriptionIds = subscriptionProductIds,
                    singleProductIds = listOfNotNull(paywallConfiguration.iapProducts?.singleProductIdentifier),
                )
            }

            newsPaywall
        }
    }

    /**
     * Access-level analytics exist only with an entitlements provider; the paywall may be null.
     * configureAppInfoProvider copies this field afterwards, so it must run after this step, as it
     * does in initApplication.
     */
    private fun configureAccessLevelAnalytics(
        entitlementsProvider: EntitlementsProvider?,
        newsPaywall: NewsPaywall?,
    ) {
        if (entitlementsProvider != null) {
            accessLevelAnalytics = AccessLevelAnalytics(
                entitlementsProvider = entitlementsProvider,
                paywall = newsPaywall,
                disposeBag = disposeBag,
            )
        }
    }

    /**
     * The updater exists only when the saved articles service was configured, and it watches the
     * same article stream the drivers use.
     */
    private fun configureSavedArticlesRelatedFeedsUpdater(savedArticlesService: SavedArticlesService?) {
        savedArticlesService?.let {
            savedArticlesRelatedFeedsUpdater = SavedArticlesRelatedFeedsUpdater(
                userProfile = userProfile,
                savedArticlesObserver = savedArticlesService.articles,
                disposeBag = disposeBag,
            )
        }
    }

    /**
     * The service exists only when the bookshelf list config has a "saved-articles" list id. In
     * every other case asyncProvider.savedArticlesService is set to null.
     */
    private fun configureSavedArticlesService(
        appConfig: AppConfig,
        asyncProvider: AsyncProvider,
        entitlementsProvider: EntitlementsProvider?,
    ): SavedArticlesService? {
        val bookshelfListConfig = appConfig.bookshelfListConfig
        if (bookshelfListConfig == null) {
            asyncProvider.savedArticlesService = null
            return null
        }

        val savedArticlesBookshelfId = bookshelfListConfig.listIds["saved-articles"]

        if (savedArticlesBookshelfId == null) {
            asyncProvider.savedArticlesService = null
            return null
        }
        val json = JsonSerialization.default

        // Each JWT emission triggers updateSavedArticles. That method finds the service through
        // Provider.async at emission time, so the list is fetched again with the new credentials.
        if (entitlementsProvider != null) {
            val jwtObservable = entitlementsProvider.jwtObservable
            if (jwtObservable != null) {
                jwtObservable
                    .subscribeBy {
                        updateSavedArticles()
                    }
                    ?.disposeIn(disposeBag)
            }
        }

        // The JWT is read through the lambda each time a request is made, so the current token is
        // used. It is null when there is no entitlements provider.
        val listAPI = ListAPI(
            baseUrl = bookshelfListConfig.baseUrl,
            jsonSerialization = json,
            jwtProvider = { entitlementsProvider?.jwt },
        )

        val parser = ListAPIParser(json)

        val networking = ListAPINetworking(
            api = listAPI,
            requestFactory = UrlSingleFactory.make(appdataNetworking),
            bookshelfListParser = parser,
        )

        // The list service caches the list in the "saved-articles-cache" file in the cache folder
        // and keeps its subscriptions in the shared bag.
        val listAPIService = ListAPIService(
            listId = savedArticlesBookshelfId,
            type = 10,
            networking = networking,
            bookshelfListParser = parser,
            cache = ListAPICache(File(application.cacheDir, "saved-articles-cache")),
            disposeBag = disposeBag,
        )

        return SavedArticlesService(
            listAPIService = listAPIService,
            toastPoster = toastPoster,
            disposeBag = disposeBag,
            localeContext = localeContext,
        ).also {
            asyncProvider.savedArticlesService = it
        }
    }

    /**
     * configureAnalytics is idempotent. If a context provider already exists it is returned
     * unchanged, and no second set of loggers, listeners or attributes is added.
     */
    private fun configureAnalytics(
        asyncProvider: AsyncProvider,
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    ): AnalyticsContextProvider {
        asyncProvider.analyticsContextProvider?.let {
            return it
        }

        val sharedStateStorage = asyncProvider.sharedStateStorage ?: SharedStateStorage().also { asyncProvider.sharedStateStorage = it }
        // createLoggers returns the loggers and the context provider as a pair. Both read the
        // consent through a lambda, so they see the consent object given to this call.
        val (listeners, analyticsContextProvider) = createLoggers(
            context = application,
            appSetInfo = appSetInfo,
            configuration = userProfile.httpAnalyticsConfiguration,
            downloadQueue = URLDownloadQueue("Event logger queue", application),
            userAgent = UserAgent.getUserAgent(application) ?: "unknown",
            privacyPolicyConsentProvider = { privacyPolicyConsent },
            appInstallIdentifier = appInstallIdentifier,
            sharedStateStorage = sharedStateStorage,
        )

        // configureNewsNetworking later depends on this value through its `!!`.
        asyncProvider.analyticsContextProvider = analyticsContextProvider

        val activityLoggersCreator = createActivityLoggersCreator(
            configuration = userProfile.httpAnalyticsConfiguration,
            privacyPolicyConsentProvider = { privacyPolicyConsent },
        )

        asyncProvider.activityLoggersCreator = activityLoggersCreator

        // The coordinator is added as a screen tracker listener and is then handed to the
        // analytics configuration below.
        val screenIdCoordinator = ScreenIdCoordinator().also {
            screenTracker.addListener(it)
        }

        LibraryAnalytics.apply {
            configure(
                loggers = listeners,
                analyticsSessionIdCoordinator = AnalyticsSessionIdCoordinator(),
                screenIdCoordinator = screenIdCoordinator,
            )

            // This sets the signed-in state as it is when analytics is configured.
            setSignedIn(loginStateProvider.isUserLoggedIn())

            if (privacyPolicyConsent != null) {
                privacyPolicyConsentListener = PrivacyPolicyAnalyticsListener().also { privacyPolicyConsentListener ->
                    privacyPolicyConsent.addListener(privacyPolicyConsentListener)
                }

                // CCPAOptOut is true when no consent key has been accepted and false when any has.
                // For example, an empty acceptedKeys gives true. The flag is not recomputed here
                // when the consent changes later.
                privacyPolicyConsent.acceptedKeys.isEmpty().let { hasUserOptedOut ->
                    addExternalAttributes(
                        mapOf(
                            "CCPAOptOut" to hasUserOptedOut,
                        ),
                    )
                }
            } else {
                // Without a consent object the attribute is still sent, as false.
                addExternalAttributes(
                    mapOf(
                        "CCPAOptOut" to false,
                    ),
                )
            }
            // The tracker is given LibraryAnalytics itself, the receiver of this apply block.
            asyncProvider.previousScreenAnalyticsDataTracker = PreviousScreenAnalyticsDataTracker(this)
        }

        return analyticsContextProvider
    }

    /**
     * One ad manager is created through the SDK and then reused. Without an ads configuration of
     * the SDK there is none, and the app runs without ads.
     */
    internal suspend fun configureAdManager(): AdManager? {
        // A stored ad manager is returned first, so the SDK is asked only until one has been
        // created.
        Provider.adManager.get()?.let { return it }
        val adManager = try {
            // When the SDK call throws, the method returns null without storing anything, so a
            // later call tries again.
            richie.ads()
        } catch (e: Throwable) {
            Log.warn("No ad manager: $e")
            return null
        }
        adManager.setUsesSlotAds()
        Provider.adManager.set(adManager)
        return adManager
    }

    private fun setupBookmarks(asyncProvider: AsyncProvider) {
        // The refresher reads the authorization identifier through the lambda each time, not once
        // at setup.
        val authRefresher = AuthorizationTokenRefresher(
            appdataNetworking,
            userProfile,
        ) {
            Librarian.getAuthorizationIdentifier(application)
        }

        // The bookmarks provider must be on asyncProvider before prepareEditions, which hands it
        // to the editions SDK.
        asyncProvider.bookmarksProvider = BookmarksSetup.configureBookmarks(
            application,
            asyncProvider,
            userProfile,
            authRefresher,
            appdataNetworking,
        )
    }

    /**
     * The device's user token of the ad manager; empty when the app has no ad manager.
     */
    private fun getUserToken(): Single<String> {
        launchLogListener.onLogChanged("Getting user token")
        // The empty string then reaches analytics as RichieDeviceIdentifier through
        // setUserTokenInAnalytics.
        val adManager = Provider.adManager.get() ?: return Single.just("")
        return adManager.getUserToken(application)
    }

    /**
     * configureEntitlementsProvider returns the stored provider and gateway if they exist. Without
     * an entitlements URL it clears all three fields and completes the launch wait, so
     * continueLaunch is not blocked. Otherwise it builds the provider, subscribes to its streams
     * and starts the first refresh.
     */
    private fun configureEntitlementsProvider(
        appConfig: AppConfig,
        asyncProvider: AsyncProvider,
    ): Pair<EntitlementsProvider?, TokenGateway?> {
        asyncProvider.entitlementsProvider?.let {
            return Pair(it, asyncProvider.tokenGateway)
        }

        val entitlementsUrl = appConfig.entitlementsUrl ?: run {
            configureEntitlementsProviderSetEmptyProviders(asyncProvider)
            appLaunchEntitlementsRefreshCompleted()
            return Pair(null, null)
        }

        // The gateway is a single shared object, configured here with this instance's user
        // profile.
        val purchasedProductsGateway = UserProfilePurchasedProductsGateway.also {
            it.configure(userProfile)
        }

        val appInForeground = `StandaloneApp$$ExternalSyntheticLambda29`(0, this)
        val entitlementsAllowNetworkUpdate = { appInForeground() as Boolean }

        val gson = GsonProvider.defaultGson
        // The token gateway is returned with the provider. configureMraidContextInjection needs
        // it, and it does nothing without it.
        val tokenGateway = DistFreeTokenGateway(userProfile)

        val entitlementsProvider = EntitlementsProvider(
            endpoint = EntitlementsEndpoint.create(
                url = entitlementsUrl,
                method = appConfig.entitlementsMethod,
            ),
            downloadFactory = urlAsyncFactory,
            tokenGateway = tokenGateway,
            purchasedProductsGateway = purchasedProductsGateway,
            gson = gson,
            entitlementsAnalyticsDataStore = EntitlementsAnalyticsDataStore(application, gson),
            allowNetworkUpdate = entitlementsAllowNetworkUpdate,
            scope = scope,
        )

        // Both success and failure complete the launch wait, so a failed refresh lets the launch
        // continue. Only the first update has that effect, and later ones only write to the launch
        // log.
        entitlementsProvider.entitlementsUpdate.subscribeBy(
            onNext = { entitlementsUpdate ->
                when (entitlementsUpdate) {
                    is EntitlementsUpdate.Success -> launchLogListener.onLogChanged("Entitlements refreshed")
                    is EntitlementsUpdate.Failure -> launchLogListener.onLogChanged("Entitlements refresh failed - continuing")
                }
                appLaunchEntitlementsRefreshCompleted()
            },
        ).disposeIn(disposeBag)

        // Each analytics data emission adds its attributes to LibraryAnalytics.
        entitlementsProvider.analyticsDataObservable.subscribeBy(
            onNext = { analyticsData -> LibraryAnalytics.addExternalAttributes(analyticsData) },
        ).disposeIn(disposeBag)

        entitlementsProvider.unauthorizedResponseObservable.subscribeBy(
            onNext = { Log.error("Unauthorized entitlements response") },
        ).disposeIn(disposeBag)

        asyncProvider.entitlementsProvider = entitlementsProvider
        asyncProvider.tokenGateway = tokenGateway

        // The purchase info provider exists only when the paywall config has IAP products.
        asyncProvider.purchaseInfoProvider =
            appConfig.paywallConfiguration?.iapProducts?.let { iapProducts ->
                PurchaseInfoProviderImpl(purchasedProductsGateway, iapProducts)
            }

        // If no refresh was started, no update will arrive for the subscription above, so the
        // launch wait is completed here.
        if (!entitlementsProvider.refreshEntitlementsIgnoringExpiry()) {
            appLaunchEntitlementsRefreshCompleted()
        }

        return Pair(entitlementsProvider, tokenGateway)
    }

    private fun configureEntitlementsProviderSetEmptyProviders(asyncProvider: AsyncProvider) {
        asyncProvider.entitlementsProvider = null
        asyncProvider.tokenGateway = null
        asyncProvider.purchaseInfoProvider = null
    }

    /**
     * The default channel is created as non-alerting, with its name taken from the locale context.
     * The two channels with the other ids are deleted on every launch.
     */
    private fun configureNotificationChannels() {
        NotificationUtils.configureNotificationChannel(
            context = application,
            notificationChannelId = application.getString(R.string.default_notification_channel_id),
            notificationChannelName = localeContext.getString(R.string.ui_default_notification_channel_name),
            isAlertingChannel = false,
        )

        NotificationUtils.deleteNotificationChannel(
            context = application,
            notificationChannelName = application.getString(R.string.downloads_notification_channel_id),
        )

        NotificationUtils.deleteNotificationChannel(
            context = application,
            notificationChannelName = application.getString(R.string.old_default_notification_channel_id),
        )
    }

    /**
     * createNewsCache returns null when DataStorage has no cache file for the profile's storage
     * location. Otherwise it opens a database-backed cache and calls create() on it before
     * returning.
     */
    private fun createNewsCache(): NewsCache? {
        return DataStorage.newsCacheFile(
            application,
            userProfile.storageLocation,
        )?.let {
            NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.DatabaseFile(it)))
        }?.also { cache ->
            cache.create()
        }
    }

    /**
     * This step copies accessLevelAnalytics and the signed-in state at the time it runs.
     * configureWebViewCustomWebUserAgent and configureReviewPromptManager both need the provider
     * it stores.
     */
    private fun configureAppInfoProvider(appSetInfo: AppSetInfo, loginStateProvider: LoginStateProvider) {
        val agent = UserAgent.getUserAgent(application) ?: "unknown"
        val appDebugInfoProvider = AppDebugInfoProvider(
            contextProvider = { application },
            userAgent = agent,
            appSetIdentifier = appSetInfo.identifier,
            userProfile = userProfile,
        ).also {
            it.accessLevelAnalytics = accessLevelAnalytics
            it.signedIn = loginStateProvider.isUserLoggedIn()
        }
        asyncProvider.appDebugInfoProvider = appDebugInfoProvider
    }

    private fun updateSavedArticles() {
        // Going through Provider.async makes this a no-op after invalidate() or when no saved
        // articles service exists.
        Provider.async?.savedArticlesService?.update()
    }

    /**
     * When DataStorage has no news directory for the storage location, the whole filesDir is used
     * as the asset directory.
     */
    private fun maggioNewsDir(): String = DataStorage.maggioNewsDir(application, userProfile.storageLocation)?.absolutePath ?: application.filesDir.absolutePath

    /**
     * The lambda reads the asset pack at each call, so it gives null until a pack is available.
     */
    private fun mraidFileProvider(): () -> File? = { assetPackProvider.assetPack?.mraidFile }

    private fun configureMraidContextInjection(tokenGateway: TokenGateway?, privacyPolicyConsent: PrivacyPolicyConsentInterface?, entitlementsProvider: EntitlementsProvider?) {
        // Without a token gateway, which means without an entitlements URL, no aggregator is
        // installed.
        tokenGateway ?: return

        val articleAnalyticsDataAggregator = NewsArticleAnalyticsDataAggregator(
            tokenGateway = tokenGateway,
            privacyPolicyConsentInterface = privacyPolicyConsent,
            entitlementsProvider = entitlementsProvider,
        )
        // The aggregator is stored as the class-wide configured instance, which later launches
        // replace.
        NewsArticleAnalyticsDataAggregator.configuredInstance = articleAnalyticsDataAggregator
    }

    private fun configureReviewPromptManager(
        appConfig: AppConfig,
    ) {
        val reviewPromptConfig = appConfig.reviewPromptConfig
        if (reviewPromptConfig != null) {
            // If there is no debug info provider, the review prompt is skipped even when it is
            // configured.
            val appDebugInfoProvider = asyncProvider.appDebugInfoProvider ?: return
            reviewPromptManager = ReviewPromptManager(
                config = reviewPromptConfig,
                sharedPreferences = sharedPreferences,
                appDebugInfoProvider = appDebugInfoProvider,
            ).also { ReviewPromptManager.configuredInstance = it }
        }
    }

    private fun configureWebViewCustomWebUserAgent() {
        // Without the debug info provider the WebView user agent is not customized.
        val appDebugInfoProvider = asyncProvider.appDebugInfoProvider ?: return

        CustomWebViewUserAgentHolder.configureCustomWebViewUserAgent(
            context = application,
            richieVersion = "2024080130",
            appName = appDebugInfoProvider.appName,
            appVersion = appDebugInfoProvider.versionNumber,
        )
    }

    private fun configureGlobalUISettings(appConfig: AppConfig) {
        // The launcher is configured only when a library tint colour resolves for the current
        // theme. Otherwise it keeps its earlier setting.
        appConfig.colorsConfiguration?.libraryTintColor?.colorForCurrentTheme(application)?.let { tintColor ->
            CommonIntentLauncher.configureCommonIntentLauncher(tintColor)
        }
    }

    private fun registerLaunchEvent() {
        // The first-launch registration runs on the CPU pool after the app is ready, not on the
        // thread that finished the launch.
        backgroundExecutor.execute {
            registerFirstLaunchIfNeeded(sharedPreferences)
        }
    }

    private fun configureBooks(
        appConfig: AppConfig,
        adManager: AdManager?,
        entitlementsProvider: EntitlementsProvider?,
    ) {
        // When the books dependency is present and a controller already exists, only its token
        // provider is replaced, and nothing new is created.
        if (Dependencies.INSTANCE.hasBooks) {
            Provider.bookLibraryController.get()?.let {
                it.updateTokenProvider(
                    BooksTokenProvider(entitlementsProvider),
                )
                return
            }
        }
        // A new controller needs both a books config and an ad manager. Without them null is
        // published. The font and colour resource provider is set only when booksConfig itself is
        // present.
        if (appConfig.hasBooksConfig && adManager != null) {
            val booksResourceProvider = if (appConfig.booksConfig != null) {
                BooksResourceProvider(application, userProfile)
            } else {
                null
            }
            // The controller is created in a coroutine, so initApplication does not wait for it.
            // When the SDK throws, the error is logged and null is published in place of a
            // controller.
            scope.launchWithOuterScope {
                val controller = try {
                    richie.books(
                        tokenProvider = BooksTokenProvider(entitlementsProvider),
                        fontProvider = booksResourceProvider,
                        colorProvider = booksResourceProvider,
                        booksAnalyticsEventListener = BooksAnalyticsForwarder(),
                    )
                } catch (e: Throwable) {
                    Log.warn(e)
                    null
                }
                Provider.bookLibraryController.set(controller)
            }
        } else {
            Provider.bookLibraryController.set(null)
        }
    }

    private fun setupOauth2Login(
        appConfig: AppConfig,
        asyncProvider: AsyncProvider,
        privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    ): OAuth2LoginManager? = appConfig.oauth2Config?.let {
        OAuth2LoginManager(application, it, urlAsyncFactory, privacyPolicyConsent, scope)
    }.also {
        // The manager is published even when null.
        asyncProvider.oauth2LoginManager = it
    }

    /**
     * With an OAuth2 manager, the login state follows its access token and credential changes.
     * Otherwise it follows the entitlements JWT and the profile's user name. Either way a
     * signed-in analytics listener is added, and the provider is published on asyncProvider.
     */
    private fun configureLoginStateProvider(asyncProvider: AsyncProvider, oauth2LoginManager: OAuth2LoginManager?, entitlementsProvider: EntitlementsProvider?): LoginStateProvider {
        val loginStateProvider = oauth2LoginManager?.let {
            // A MutableSharedFlow created with default arguments keeps no replay, so a credential
            // change emitted while nothing collects is dropped.
            val credentialsDidChangeFlow = MutableSharedFlow<Any?>()

            // Each credentials change re-emits the manager's current access token, not the value
            // carried by the change event.
            oauth2LoginManager.credentialsDidChangeFlow.onEach {
                credentialsDidChangeFlow.emit(oauth2LoginManager.currentAccessToken)
            }.launchIn(scope)

            LoginStateProvider(
                accessToken = oauth2LoginManager.currentAccessToken,
                credentialsDidChangeFlow = credentialsDidChangeFlow.asSharedFlow(),
                refreshAccessTokenProvider = { oauth2LoginManager.standaloneAppLoginStateProviderAccessToken() },
                userNameProvider = { oauth2LoginManager.getUserName() },
                scope = scope,
            )
        } ?: kotlin.run {
            val credentialsDidChangeFlow = MutableSharedFlow<Any?>()
            // Each JWT emission is forwarded in its own coroutine in the shared scope, and the
            // subscription is kept in the bag.
            entitlementsProvider?.jwtObservable?.subscribeBy {
                scope.launch {
                    credentialsDidChangeFlow.emit(it.value)
                }
            }?.disposeIn(disposeBag)
            LoginStateProvider(
                accessToken = entitlementsProvider?.jwt,
                credentialsDidChangeFlow = credentialsDidChangeFlow.asSharedFlow(),
                refreshAccessTokenProvider = {
                    entitlementsProvider.standaloneAppLoginStateProviderJwt()
                },
                userNameProvider = { userProfile.userName },
                scope = scope,
            )
        }
        loginStateProvider.addLoginStateListener(SignedInStateAnalyticsListener())
        asyncProvider.loginStateProvider = loginStateProvider
        return loginStateProvider
    }

    private fun configurePrivacyPolicyConsent(
        appConfig: AppConfig,
        asyncProvider: AsyncProvider,
    ): PrivacyPolicyConsentInterface? {
        val privacyPolicyConsent = createPrivacyPolicyConsent(
            configuration = appConfig.privacyPolicyConfiguration,
            config = appConfig.externalCmpConfig,
            context = application,
            sharedPreferences = sharedPreferences,
        )

        asyncProvider.privacyPolicyConsent = privacyPolicyConsent

        return privacyPolicyConsent
    }

    /**
     * initApplication runs its steps in an order where later steps use earlier results.
     * Entitlements come first, because the login state, saved articles, paywall, feeds, books and
     * MRAID context use them. Consent comes before OAuth2 and analytics. Analytics comes before
     * the feed holder, which takes its context provider. Access-level analytics comes before the
     * debug info provider, and that provider comes before the user agent and the review prompt.
     */
    private fun initApplication(
        appConfig: AppConfig,
        asyncProvider: AsyncProvider,
        appSetInfo: AppSetInfo,
        adManager: AdManager?,
    ) {
        launchLogListener.onLogChanged("Configuring components")

        // Responsible for restarting the application when needed
        AppUtils.saveForceForegroundRestartIdentifier(
            context = application,
            identifier = appConfig.forceForegroundRestartIdentifier,
        )

        // This runs first so that the entitlements refresh starts early; continueLaunch waits for
        // its result.
        val (entitlementsProvider, tokenGateway) = configureEntitlementsProvider(appConfig, asyncProvider)

        val privacyPolicyConsent = configurePrivacyPolicyConsent(appConfig, asyncProvider)

        val oauth2Login = setupOauth2Login(appConfig, asyncProvider, privacyPolicyConsent)

        val loginStateProvider = configureLoginStateProvider(asyncProvider, oauth2Login, entitlementsProvider)

        val savedArticlesService = configureSavedArticlesService(appConfig, asyncProvider, entitlementsProvider)

        val newsPaywall = configurePaywall(appConfig, asyncProvider, entitlementsProvider)

        val analyticsContextProvider = configureAnalytics(asyncProvider, appSetInfo, loginStateProvider, privacyPolicyConsent)

        asyncProvider.tabGroupConfigProvider = appConfig

        configureNotificationChannels()

        configureBannerAdProviders(appConfig, privacyPolicyConsent, application)

        // The edition bookmarks are handed to the editions SDK when it starts.
        setupBookmarks(asyncProvider)

        // The feed holder receives the analytics context provider returned above and the OAuth2
        // manager, which may be null.
        configureNewsFeedProviderHolder(appConfig, mraidFileProvider(), savedArticlesService, entitlementsProvider, oauth2Login, analyticsContextProvider)
        configureSavedArticlesRelatedFeedsUpdater(savedArticlesService)

        configureAccessLevelAnalytics(entitlementsProvider, newsPaywall)

        configureAppInfoProvider(appSetInfo, loginStateProvider)

        configureWebViewCustomWebUserAgent()

        configureGlobalUISettings(appConfig)

        configureMraidContextInjection(tokenGateway, privacyPolicyConsent, entitlementsProvider)

        configureReviewPromptManager(appConfig)

        configureBooks(appConfig, adManager, entitlementsProvider)

        launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)
        launchLogListener.onLogChanged("Configuring components, done!")
    }

    internal fun continueLaunch(appConfig: AppConfig, asyncProvider: AsyncProvider) {
        launchLogListener.onLogChanged("Continue launching")
        // continueLaunch zips five Singles: the Firebase id, the ad user token, the entitlements
        // wait, editions preparation and the Cronet engine. If any one fails, the zip fails, and
        // every result is handled on the UI scheduler. getUserToken and prepareEditions are called
        // again on each retry, so their log lines and side work repeat. On success, only the user
        // token and the engine are used, and news networking is configured before the app is
        // reported ready.
        Singles.zipToTuple(
            firebaseTokenUpdateListener.ensureFirebaseId(),
            getUserToken(),
            waitForAppLaunchEntitlementsRefresh,
            prepareEditions(appConfig, asyncProvider),
            configureNewsCronetEngine(),
        ).observeOn(UiScheduler.scheduler).subscribeBy(
            onError = { throwable ->
                Log.error("Could not get everything required for launch, retrying")
                val message: String = throwable.message ?: LaunchError.UNKNOWN.code
                appState.onAppInitializationFailed(message)
                launchContinuationRetryHandler.postDelayed(5000L) {
                    // Each failure reports the message to the app state and then runs the whole
                    // continuation again after 5000 ms. invalidate() cancels this retry if it is
                    // still pending.
                    continueLaunch(appConfig, asyncProvider)
                }
            },
            onSuccess = { (_, sdkUserToken, _, _, engine) ->
                setUserTokenInAnalytics(sdkUserToken)
                configureNewsNetworking(appConfig, asyncProvider, engine)

                launchLogListener.onLogChanged("App ready to launch")
                launchLogListener.onStepCompleted(LaunchCompletedSteps.APP_READY_TO_LAUNCH.value)
                appState.onAppReadyToLaunch()

                analyticsStartSession()
                onAppLaunched()
                refreshContentAfterLaunch()
                registerLaunchEvent()
            },
        )
    }

    /**
     * Logs a launch to the foreground and counts it for the review prompt
     */
    private fun onAppLaunched() {
        // The launch event and the review prompt's launch count are recorded only when the launch
        // ends with the app in the foreground.
        if (!applicationLifecycle.appInBackground) {
            LibraryAnalytics.write(Event.create("Did Launch To Foreground"))
            reviewPromptManager?.tracker?.onAppLaunch()
        }
    }

    private fun setUserTokenInAnalytics(
        userToken: String,
    ) {
        LibraryAnalytics.addExternalAttributes(
            mapOf("RichieDeviceIdentifier" to userToken),
        )
        // The debug info provider gets the token only if configureAppInfoProvider has already
        // stored one.
        asyncProvider.appDebugInfoProvider?.userToken = userToken
    }

    /**
     * The app set identifier is read first. If valueOrThrow throws, the rest of this block does
     * not run, so neither initApplication nor continueLaunch starts. Configuration finishes before
     * the launch continuation starts.
     */
    fun init(): Job = scope.launchWithOuterScope {
        val appSetInfo = AppSetIdProvider.appSetIdentifier(application).valueOrThrow()
        val adManager = standaloneAppAdManager()
        initApplication(appConfig, asyncProvider, appSetInfo, adManager)
        continueLaunch(appConfig, asyncProvider)
    }

    /**
     * isAppInForeground returns false for a null app. It returns true only for an instance whose
     * lifecycle reports appInBackground as false.
     */
    companion object {
        /**
         * The feed article of downloaded article data.
         */
        @JvmStatic
        fun feedArticleOf(data: NewsNetworkingArticleData?): NewsArticleFeedArticle? = data?.article

        /**
         * Whether the app is in the foreground.
         */
        @JvmStatic
        fun isAppInForeground(app: StandaloneApp?): Boolean = app?.applicationLifecycle?.appInBackground == false
    }
}
