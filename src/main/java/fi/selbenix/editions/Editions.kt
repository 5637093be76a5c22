/*
 * Editions builds and holds one edition-reading module per process, wiring catalog, on-disk,
 * download, presentation, ad and analytics components together. The constructor sets up
 * networking, the appconfig store and updater, the cover and disk-usage providers, then registers
 * the instance in EditionsHolder. initialize runs performInit, which refreshes the appconfig and,
 * on the main scope, builds the remaining components in dependency order before completing
 * isInitCompleted. The lateinit properties are assigned only inside performInit, so reading them
 * before initialization has reached them throws. updateFeed waits on isInitCompleted before
 * touching editionUpdater.
 */
package fi.selbenix.editions

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import fi.selbenix.ads.AdManager
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UpdatableUiTokenProvider
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.ExternalValueProviderImpl
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.KeepInCachePolicy
import fi.selbenix.editions.internal.OnDiskEditionsUpdater
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.event.DummyListener
import fi.selbenix.editions.internal.event.HttpEventLoggerWrapper
import fi.selbenix.editions.internal.event.MultiEventWriter
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.EditionExternalEventBroadcaster
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.CrosswordsConfig
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration
import fi.selbenix.editions.reader.model.VariantConfigurator
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.util.UUID

class Editions {
    private val appId: String
    internal val analyticsListener: AnalyticsListener?
    internal val context: Context
    private var configuration: EditionsConfiguration
    internal val bookmarksGateway: BookmarksGateway?
    internal val application: Application?

    internal lateinit var onDiskEditionsProvider: OnDiskEditionsProvider
    /**
     * Assigned first in performInit because onDiskEditionsProvider is built from it.
     */
    lateinit var editionProvider: EditionProvider
        private set

    private lateinit var editionUpdater: EditionUpdater
    /**
     * Null until performInit creates it; its callback forwards edition ids to
     * closeEditionReaderWithUuids.
     */
    internal var onDiskEditionsUpdater: OnDiskEditionsUpdater? = null

    lateinit var editionProductsProvider: EditionProductsProvider
        private set
    lateinit var downloadedEditionsProvider: DownloadedEditionsProvider
        private set
    lateinit var downloadedEditionsManager: DownloadedEditionsManager
        private set

    lateinit var editionPresenter: EditionPresenter
        private set
    /**
     * Null until initialization reaches the analytics step, so the background callback's safe call
     * does nothing before then.
     */
    internal var analyticsEventWriter: AnalyticsEventWriter? = null

    private val fsBackgroundExecutor = ExecutorPool.getFsExecutor()
    internal val mainThreadExecutor = UiThreadExecutor

    /**
     * Holds the Single of an initialization still in progress, so overlapping performInit calls
     * share one run instead of building components twice.
     */
    private var initSubject: SingleSubject<Boolean>? = null
    /**
     * Gets its single value only at the end of a successful performInit; a failed run leaves it
     * empty, so a later initialize retries.
     */
    internal val isInitCompleted = SingleSubject.create<Unit>()

    /**
     * Filled either by the constructor, with a passed or existing AdManager, or during
     * performInit; components built earlier receive the wrapper and read the value later.
     */
    internal val adManagerProvider = ProviderSingleWrapper<AdManager>()
    internal val issueDownloaderProvider = ProviderSingleWrapper<IssueDownloader>()

    private val externalEventBroadcaster: EditionExternalEventBroadcaster
    internal val storageLocation: StorageOption
    internal var tokenProvider: UpdatableUiTokenProvider

    /**
     * Initializes the module.
     *
     * Initialization may need to touch disk and/or network so this method can't block until available.
     * The method will return immediately.
     *
     * If the instance is already initialized, completion will be called immediately.
     *
     * @param [completion] called when initialization has finished or failed. If an error occurs, the boolean is false.
     */
    @DiscouragedApi
    fun initialize(completion: (Boolean) -> Unit) {
        if (isInitCompleted.hasValue()) {
            // If we're already init, just complete
            completion.invoke(true)
        } else {
            // The boolean is false for every early exit in performInit, and true only after the
            // IssueDownloader is set.
            performInit().subscribeBy(onSuccess = completion)
        }
    }

    private val applicationLifecycleListener = object : ApplicationLifecycle.Callbacks {
        override fun onAppToBackground() {
            // Flushes queued analytics whenever the app goes to the background.
            analyticsEventWriter?.logPendingEvents()
        }

        override fun onAppToForeground() {
        }
    }

    private val applicationLifecycle: ApplicationLifecycle

    @SuppressLint("CheckResult")
    private fun performInit(): Single<Boolean> {
        // A second caller while a run is pending gets the same subject.
        initSubject?.let {
            return it
        }

        val subject = SingleSubject.create<Boolean>()
        // The config used below is read back from appconfigStore rather than taken from the
        // callback.
        appConfigUpdater.updateAppConfig() {
            launchWithOuterScope(Scopes.main) {
                val config = appconfigStore.appconfig

                // Exits before any lateinit property is assigned, so all of them remain unset.
                if (config == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to get appconfig.")
                    subject.onSuccess(false)
                    return@launchWithOuterScope
                }

                // Old JSON catalogs are removed before the SQLite-based catalog provider is
                // created; failures inside are swallowed, so this step never stops initialization.
                deleteJsonCatalogs()

                val editionsDatabaseListProvider =
                    configureEditionsListProvider(config, appdataNetworking)

                // Null when the config lacks the issue list template or organisations, or when no
                // catalog directory is available.
                if (editionsDatabaseListProvider == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to create editions catalog provider.")
                    subject.onSuccess(false)
                    return@launchWithOuterScope
                }
                editionProvider = EditionProviderImpl(editionsDatabaseListProvider)
                onDiskEditionsProvider =
                    OnDiskEditionsProvider(
                        context,
                        UiThreadExecutor,
                        ExecutorPool.getFsExecutor(),
                        storageLocation,
                        editionProvider,
                    )

                editionUpdater = EditionUpdater(editionsDatabaseListProvider, onDiskEditionsProvider)
                editionProductsProvider = EditionProductsProviderImpl(editionsDatabaseListProvider)

                downloadedEditionsProvider = DownloadedEditionsProviderImpl(onDiskEditionsProvider)

                editionPresenter = EditionPresenterImpl(
                    context,
                    onDiskEditionsProvider,
                    downloadedEditionsProvider,
                    issueDownloaderProvider,
                )

                downloadedEditionsManager =
                    DownloadedEditionsManagerImpl(
                        context,
                        downloadedEditionsProvider,
                        mainThreadExecutor,
                        adManagerProvider,
                        issueDownloaderProvider,
                    )

                // The casts hold because both objects were just constructed as these Impl types
                // above.
                onDiskEditionsUpdater =
                    OnDiskEditionsUpdater(
                        editionsDatabaseListProvider,
                        onDiskEditionsProvider,
                        downloadedEditionsManager as DownloadedEditionsManagerImpl,
                        editionPresenter as EditionPresenterImpl,
                    ) {
                        closeEditionReaderWithUuids(it)
                    }

                (editionCoverProvider as? EditionCoverProviderImpl)?.purgeCache()

                // Refreshed only after every provider depending on onDiskEditionsProvider exists.
                onDiskEditionsProvider.refresh()

                // Resolution order: an AdManager already in the provider, else one created from
                // the Application using config.adsIdentifier, else failure. These failures happen
                // after the providers above are assigned, so those properties are set while
                // isInitCompleted stays empty.
                val adManager = adManagerProvider.get()
                    ?: application?.let {
                        val richieAppId = config.adsIdentifier ?: run {
                            RichieErrorReporting.addBreadcrumb("Editions initialization: richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                            subject.onSuccess(false)
                            return@launchWithOuterScope
                        }

                        AdManager.create(it, richieAppId, storageLocation, appdataNetworking)
                            .also {
                                // Stored so later calls and components sharing adManagerProvider
                                // reuse this instance.
                                adManagerProvider.set(it)
                                it.setUsesSlotAds()
                            }
                    }
                    ?: run {
                        RichieErrorReporting.addBreadcrumb("Editions initialization: could not create AdManager instance due to missing Application instance.")
                        subject.onSuccess(false)
                        return@launchWithOuterScope
                    }

                val epaperAdPlacementMode =
                    config.epaperAdPlacementMode.getEpaperAdPlacementMode()

                // A missing enableCrosswords value counts as disabled.
                val crosswordsConfig =
                    CrosswordsConfig(
                        enabled =
                            config.enableCrosswords ?: false,
                        interactiveRemindersLimit =
                            config.crosswordsInteractiveRemindersLimit,
                    )
                // A missing enableEditionsReader value is passed as false.
                configureMaggio(
                    epaperAdPlacementMode,
                    crosswordsConfig,
                    config.enableEditionsReader ?: false,
                    adManager,
                    bookmarksGateway,
                )

                val configProvider = IssueDownloaderConfigProvider(config)
                val eventListener = EventListener()
                val downloadInfoProvider =
                    DownloadInfoProvider(
                        config.editionsIssueMetadataUrl,
                        appdataNetworking,
                        tokenProvider,
                        VariantConfigurator.buildPrioritizedSupportedVariantsList(context),
                    )
                // Always contains at least one sink; DummyListener stands in when no
                // AnalyticsListener was given, and an HTTP logger is added only when the config
                // has an analytics configuration.
                val eventSinks =
                    mutableSetOf<EventWriter>(
                        EventSink(analyticsListener ?: DummyListener()),
                    )
                httpEventLogger(config.analyticsConfig)?.let { eventSinks.add(HttpEventLoggerWrapper(it)) }
                // Pageview duration is included only when the config value is exactly true; null
                // counts as false.
                analyticsEventWriter = AnalyticsEventWriter(
                    config.analyticsIncludePageviewDuration == true,
                    MultiEventWriter(eventSinks),
                )

                // The downloader is set last because it needs the on-disk provider, download info
                // and analytics writer created above.
                issueDownloaderProvider.set(
                    IssueDownloader(
                        context,
                        storageLocation,
                        configProvider,
                        eventListener,
                        { _, _ -> },
                        {},
                        onDiskEditionsProvider,
                        downloadInfoProvider,
                        analyticsEventWriter!!,
                    ),
                )

                // Completed before the subject so that completion callbacks already see hasValue
                // true.
                isInitCompleted.onSuccess(Unit)
                subject.onSuccess(true)
            }
        }

        initSubject = subject
        // Clears the shared subject once the returned Single finishes, letting a later call start
        // a new run.
        return subject.doFinally {
            initSubject = null
        }
    }

    private val appdataNetworking: AppdataNetworking
    private val preferences: SharedPreferences
    internal val appconfigStore: AppconfigStore<EditionsConfig>
    val editionCoverProvider: EditionCoverProvider
    val editionsDiskUsageProvider: EditionsDiskUsageProvider

    private val appConfigUpdater: AppConfigUpdater<EditionsConfig>

    @DiscouragedApi
    constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        context: Context,
        manager: AdManager?,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        appdataNetworking: AppdataNetworking? = null,
        bookmarksGateway: BookmarksGateway? = null,
    ) {
        this.appId = appId
        this.analyticsListener = analyticsListener
        this.context = context
        this.configuration = configuration
        this.bookmarksGateway = bookmarksGateway
        // Null when the application context is not an Application, in which case performInit can
        // only succeed if an AdManager was supplied or found.
        this.application = context.applicationContext as? Application
        this.externalEventBroadcaster = EditionExternalEventBroadcaster(context)
        this.storageLocation = configuration.storageLocation
        this.tokenProvider = UpdatableUiTokenProvider(tokenProvider)

        // Installed before anything else so Rx errors raised during setup have a handler.
        RxJavaUtils.setUndeliverableExceptionHandler()

        // Fields above are already assigned, but a second construction fails here before it can
        // replace EditionsHolder.instance.
        if (EditionsHolder.instance != null) {
            throw AssertionError("Only one instance of Editions can be created during the lifetime " +
                "of the hosting application")
        }

        if (manager != null) {
            adManagerProvider.set(manager)
        } else {
            // Falls back to an AdManager that already exists in the ads module; if there is none,
            // the provider stays empty until performInit creates one.
            AdsPrivateApi.adManagerInstance()?.let {
                Log.warn {
                    "Using existing AdManager instance. You should pass the existing instance in the constructor."
                }
                adManagerProvider.set(it)
            }
        }
        applicationLifecycle = ApplicationLifecycle(applicationLifecycleListener)

        // Without explicit networking, the AdManager's appdata networking is used when an AdManager is available
        this.appdataNetworking =
            appdataNetworking
                ?: adManagerProvider.get()
                    ?.let { AdsPrivateApi.appdataNetworking(it) }
                ?: AppdataNetworkingImpl(context)

        // preferences is filled from the legacy preferences helper, while the appconfig uses its
        // own named private preferences file.
        preferences = AndroidVersionUtils.legacyPreferences(context)
        val appconfigPreferences = context.getSharedPreferences(
            "richie-editions-appconfig",
            Context.MODE_PRIVATE,
        )
        appconfigStore = AppconfigStore(
            EditionsConfig.serializer(),
            appconfigPreferences,
        )
        // The same networking object fills both networking parameters.
        appConfigUpdater =
            AppConfigUpdater(
                context,
                appId,
                this.appdataNetworking,
                this.appdataNetworking,
                appconfigStore,
                appconfigPreferences,
                NetworkStateProvider(context),
            )

        editionCoverProvider =
            EditionCoverProviderImpl(
                this.appdataNetworking,
                context,
                {
                    // With no ConnectivityManager the lambda reports the connection as available.
                    val cm = application?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    if (cm != null) {
                        @Suppress("DEPRECATION")
                        AndroidVersionUtils.isInternetConnectionAvailable(cm)
                    } else {
                        true
                    }
                },
                object : KeepInCachePolicy {
                    // Snapshot of downloaded edition ids, replaced on each prepare call.
                    private var downloadedEditions: Collection<UUID>? = null

                    // Reads downloadedEditionsProvider, which is assigned only during performInit,
                    // so prepare must not run before initialization has created it.
                    override fun prepare() {
                        this.downloadedEditions =
                            this@Editions
                                .downloadedEditionsProvider
                                .downloadedEditions()
                                .map { it.edition.id }
                    }

                    // Before the first prepare every id returns false; afterwards only ids of
                    // downloaded editions are kept.
                    override fun keepInCache(id: UUID): Boolean = (downloadedEditions?.contains(id)) ?: false
                },
            )
        editionsDiskUsageProvider =
            EditionsDiskUsageProviderImpl(
                context,
                storageLocation,
                mainThreadExecutor,
                fsBackgroundExecutor,
            )
        // Registered last, so the single-instance check above sees null until a constructor has
        // fully finished.
        EditionsHolder.instance = this
    }

    /**
     * The broadcast is always sent from the main scope, whatever thread calls this.
     */
    internal fun closeEditionReaderWithUuids(uuids: Set<UUID>) {
        launchWithOuterScope(Scopes.main) {
            externalEventBroadcaster.sendCloseEdition(uuids)
        }
    }

    internal fun configureEditionsListProvider(
        appConfig: EditionsConfig,
        networking: AppdataNetworking,
    ): EditionsDatabaseListProvider? {
        // Either missing value makes the whole provider unavailable.
        val editionsIssueListUrlTemplate = appConfig.editionsIssueListUrlTemplate ?: return null
        val editionsOrgs = appConfig.editionsOrgs?.toList() ?: return null
        // The default URL is one with a json file and it will be replaced by it's sql equivalent file.
        val editionsIssueListUrlTemplateSQLite =
            editionsIssueListUrlTemplate.replace(".json", ".sqlite3")

        val catalogDir = DataStorage.catalogDatabaseDir(context, storageLocation)
        // Null when DataStorage cannot give a catalog directory for this storage location.
        val catalogDatabaseDirPath = catalogDir?.absolutePath ?: return null

        return EditionsDatabaseListProvider(
            catalogDatabaseDirPath,
            editionsIssueListUrlTemplateSQLite,
            editionsOrgs,
            networking
        )
    }

    /**
     * features carries the enableEditionsReader flag; the not-null assertion on the display means
     * this throws if AndroidVersionUtils.display returns null.
     */
    internal fun configureMaggio(
        epaperAdPlacementMode: EpaperAdPlacementMode,
        crosswordsConfig: CrosswordsConfig,
        features: Boolean,
        adManager: AdManager,
        bookmarksGateway: BookmarksGateway?,
    ) {
        EditionsReader.configureInstance(
            adManager,
            AndroidVersionUtils.display(context)!!,
            context,
        )
        // The dynamic ad flag is true only for EpaperAdPlacementMode.DYNAMIC; every other mode
        // passes false.
        EditionsReader.getInstance().setEditionsReaderConfiguration(
            EditionsReaderConfiguration(
                features,
                crosswordsConfig,
                epaperAdPlacementMode == EpaperAdPlacementMode.DYNAMIC,
            ),
        )

        // A null gateway is passed through as is.
        EditionsReader.getInstance().setBookmarksGateway(bookmarksGateway)
    }

    /**
     * Used to remove obsolete json catalogs.
     */
    private suspend fun deleteJsonCatalogs() =
        withOuterScopeContext(CoroutineContexts.fs) {
            // Any exception while listing or deleting is swallowed, so a partial cleanup still
            // lets initialization go on.
            try {
                val catalogFile = DataStorage.issuesJsonFile(context, storageLocation)
                // Scans the folder holding the JSON issues file, not the file alone, removing
                // every file whose name ends with "issues.json".
                catalogFile?.parentFile?.let { catalogDir ->
                    catalogDir.listFiles()?.forEach {
                        if (it.name.endsWith("issues.json")) {
                            it.delete()
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }

    /**
     * Sends an empty id set through the same broadcast path.
     */
    fun closeEditionReader() {
        closeEditionReaderWithUuids(emptySet())
    }

    /**
     * storageLocation was copied in the constructor, so a new location does not move data now;
     * only the stored configuration object changes.
     */
    fun setConfiguration(configuration: EditionsConfiguration) {
        if (this.configuration.storageLocation != configuration.storageLocation) {
            Log.warn {
                "Changing the storage location takes effect after restarting the host app."
            }
        }
        this.configuration = configuration
    }

    fun updateFeed(completion: (Boolean) -> Unit) {
        // If initialization never succeeds, the completion is never called, because
        // isInitCompleted never emits.
        isInitCompleted.subscribeBy(
            onSuccess = {
                editionUpdater.updateEditions {
                    completion.invoke(it)
                }
            },
        )
    }

    fun updateTokenProvider(tokenProvider: TokenProvider) {
        // Updates the wrapper in place, so components given tokenProvider during init, such as
        // DownloadInfoProvider, see the new provider.
        this.tokenProvider.setTokenProvider(tokenProvider)
    }

    /**
     * Returns null when there is no HTTP analytics configuration; otherwise the logger is created,
     * attached to the context and its session started before it is returned.
     */
    internal fun httpEventLogger(conf: HttpAnalyticsConfiguration?): HttpEventLogger? =
        conf?.let {
            // "unknown" is used when no user agent can be determined.
            val userAgent = UserAgent.getUserAgent(context) ?: "unknown"
            HttpEventLogger(
                conf,
                URLDownloadQueue("Editions event logger queue", context),
                userAgent,
                SharedStateStorage(),
                ExternalValueProviderImpl,
            ).apply {
                onCreate(context)
                startSession()
            }
        }
}
