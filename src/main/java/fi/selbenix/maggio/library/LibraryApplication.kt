/*
 * Sets up process-wide services once per process, then on every return to the foreground syncs the
 * app config and asset pack, retrying until a usable config exists. `onCreate` builds the shared
 * objects into `Provider.static`, starts Richie and crash reporting, and flags a missing SD card
 * so that later config syncs are skipped. `onAppToForeground` runs one coroutine at a time. That
 * coroutine syncs the config, then either keeps the current `StandaloneApp` or builds a new one,
 * restarting the launch flow when a changed config asks for it. `standaloneState` is shared with
 * every `StandaloneApp` and reports each launch stage.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.text.TextUtils
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.Richie
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Assertions
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.news.LocalAssetUrlInterceptor
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.PicassoProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import org.chromium.net.CronetEngine
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Acts as the `Application` and also receives foreground and background events from the
 * `ApplicationLifecycle` it creates in `onCreate`.
 */
class LibraryApplication : Application(), ApplicationLifecycle.Callbacks {
    /**
     * Non-null while a foreground sync coroutine is running, so overlapping foreground events do
     * not start a second sync. The coroutine sets it back to null when it finishes.
     */
    private var foregroundJob: Job? = null
    /**
     * These lateinit fields are assigned in `onCreate` and `setUpBaseConfigurations`. In a Phoenix
     * process they stay unset, because `onCreate` returns before assigning them.
     */
    private lateinit var userProfile: UserProfile
    private lateinit var appConfigUpdater: AppConfigUpdater
    private lateinit var notificationRequestHandler: NotificationRequestHandler
    private lateinit var applicationLifecycle: ApplicationLifecycle
    /**
     * The same instance is passed into `StaticProvider` and into every `StandaloneApp`, so all of
     * them observe one launch state.
     */
    private val standaloneState = StandaloneState()
    private val launchLogListener = AppLaunchLogForwarder()
    /**
     * Tracks whether `LaunchActivity` is currently active, so a config-triggered relaunch does not
     * start it a second time.
     */
    private val launchActivityTracker = ActivityLifecycleTracker(LaunchActivity::class.java, this)

    /**
     * The current app instance. `createAppInstance` invalidates it before replacing it, and it
     * stays null until the first sync completes.
     */
    private var appInstance: StandaloneApp? = null

    // Set when the configured SD card storage is not available.
    private var ignoreAppConfig = false

    /**
     * Returns false while a temporary object is held under this key. The caller then reuses the
     * stored app config without syncing, so a stored config must already exist.
     */
    private fun canUpdateAppConfig(): Boolean {
        return !TemporaryObjectHolder.hasValue("Oauth2LoginInProgress")
    }

    /**
     * Returns the engine already held by the provider, or builds one on the file-system context
     * and stores it for later callers. The disk cache is 1000 × 1024 × 1024 = 1,048,576,000 bytes
     * in the `news-cache` subfolder.
     */
    private suspend fun configureCronetEngine(): CronetEngine {
        if (Provider.sharedCronetEngine.isSet) {
            // An engine is already available from the provider, reuse it.
            return Provider.sharedCronetEngine.value()
        }

        val engine = withOuterScopeContext(CoroutineContexts.fs) {
            val cacheDir = File(cacheDir, "news-cache")
            val cacheSize: Long = 1000 * 1024 * 1024
            CronetFactory.create(this@LibraryApplication, false, CronetFactory.CacheConfig(cacheDir, cacheSize))
        }
        Provider.sharedCronetEngine.set(engine)
        return engine
    }

    /**
     * Sets up Picasso on the given engine only when the provider has no Picasso yet, so a rebuild
     * of the app keeps the first instance.
     */
    private suspend fun configurePicasso(engine: CronetEngine) {
        if (Provider.picasso.get() != null) {
            // Already configured from somewhere else.
            return
        }

        val picasso = PicassoProvider.configure(this, engine)
        Provider.picasso.set(picasso)
    }

    /**
     * Builds a `StandaloneApp` from the synced config and the shared services, with a fresh
     * `MainScope` as its outer scope. The instance is stored and published to `standaloneState`
     * before `init` runs, so observers see the new app first.
     */
    private suspend fun createAppInstance(appConfigUpdateResult: AppConfigResult) {
        appInstance?.invalidate()

        val engine = configureCronetEngine()
        configurePicasso(engine)

        val appConfig = appConfigUpdateResult.appConfig
        val outerScope = MainScope()
        val app = StandaloneApp(
            application = this,
            applicationLifecycle = applicationLifecycle,
            appConfig = appConfig,
            outerScope = outerScope,
            userProfile = userProfile,
            notificationsManager = Provider.static.notificationsManager,
            globalPreferences = Provider.static.globalPreferences,
            appdataNetworking = Provider.static.appdataNetworking,
            urlAsyncFactory = Provider.static.urlAsyncFactory,
            toastPoster = Provider.static.toastPoster,
            appInstallIdentifier = Provider.static.appInstallIdentifier,
            localeContext = Provider.static.localeContext,
            remoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator,
            screenTracker = Provider.static.screenTracker,
            engine = engine,
            launchLogListener = launchLogListener,
            standaloneState = standaloneState,
            assetPackProvider = Provider.static.assetPackProvider,
            richie = Richie
        )
        appInstance = app
        standaloneState.update(app)
        app.init()
    }

    /**
     * Returns the configured locale only if it is non-empty and listed among the accepted locales,
     * otherwise null. As a side effect it becomes the JVM default locale, so formatting done later
     * uses it too.
     */
    private fun getPreferredLocale(context: Context): Locale? {
        val preferredLocale = context.getString(R.string.m_config_preferred_locale)

        if (TextUtils.isEmpty(preferredLocale)) {
            Log.debug("No preferred locale found, skipping override.")
            return null
        }

        val acceptedLanguages = context.resources.getStringArray(R.array.m_config_accepted_locales)

        if (!acceptedLanguages.contains(preferredLocale)) {
            Log.warn("Locale '$preferredLocale' not found in accepted locales, skipping override.")
            return null
        }

        Log.debug("Setting locale: $preferredLocale")
        return Locale(preferredLocale).also { Locale.setDefault(it) }
    }

    /**
     * Delegates to `nextAppConfigRetryDelay`, which `updateAppConfig` applies after each wait.
     */
    private fun makeRetryDelay(delayInMs: Long): Long = nextAppConfigRetryDelay(delayInMs)

    /**
     * With no app config yet, an empty list is passed, so remote reporting gets no entries rather
     * than stale ones.
     */
    private fun setRemoteReportingConfig() {
        val remoteReportingConfig = userProfile.appConfig?.remoteReporting ?: emptyList()
        Librarian.setRemoteReportingConfig(remoteReportingConfig)
    }

    /**
     * Order matters here: `userProfile` is created first because the push config, notifications,
     * Richie start and crash reporting all read it. `Provider.static` is assigned before
     * `onCreate` reads `userProfile` from it. `applicationLifecycle` must already be set for
     * `ForegroundToastPoster`.
     */
    private fun setUpBaseConfigurations(application: Application) {
        RxJavaUtils.setUndeliverableExceptionHandler()
        DebugMode.setDebugModeIfNeeded(application, AndroidVersionUtils.legacyPreferences(application))

        // Create UserProfile to detect the storage location.
        userProfile = UserProfile.newInstance(application)
        val preferences = AndroidVersionUtils.legacyPreferences(application)
        val appdataNetworking = AppdataNetworkingImpl(application)
        val urlAsyncFactory = UrlAsyncFactory(appdataNetworking)
        val pushConfigProvider = PushNotificationConfigProvider(userProfile)
        val foregroundToastPoster = ForegroundToastPoster(application, applicationLifecycle)
        notificationRequestHandler = NotificationRequestHandler(appdataNetworking, pushConfigProvider)
        // This local shadows the field of the same name and holds the same instance.
        val notificationRequestHandler: NotificationRequestHandler = notificationRequestHandler
        val appInstallIdentifier = AppInstallIdentifier(preferences)
        val assetPackSource = AssetPackSource()
        val locale = getPreferredLocale(application)
        val localeContext = LocaleContext(application, locale)
        // The ad manager is looked up on each call rather than captured now, so the file becomes
        // available once the provider holds an ad manager. Until then the call returns null.
        val adsHtmlFileAccessor: AdsHtmlFileAccessor = fun(): File? {
            val adManager = Provider.adManager.get()
            if (adManager != null) {
                return AdsPrivateApi.getMraidFile(adManager)
            }
            return null
        }
        val assetPackHtmlProvider = AssetPackHtmlProvider(assetPackSource, adsHtmlFileAccessor)
        val assetPackProvider = AssetPackProvider(assetPackSource)
        val frontSectionChangeNotifier = FrontSectionChangeNotifier()
        val localNewsFeedIdsListManager = LocalNewsFeedIdListManager(preferences)
        val theRequestQueue = URLDownloadQueue("Native request queue", application)
        val notificationsManager = NotificationsManager(application, userProfile, preferences, pushConfigProvider, foregroundToastPoster, notificationRequestHandler, appInstallIdentifier)
        val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinator()
        val screenTracker = ScreenTracker()

        // The assets folder is read through a lambda on every use, so an asset pack installed
        // after startup is picked up without rebuilding the interceptor.
        val localAssetUrlInterceptor = LocalAssetUrlInterceptor({ assetPackSource.assetPack?.assetsDir }, adsHtmlFileAccessor, Executors.newSingleThreadScheduledExecutor(), ExecutorPool.cpuPoolExecutor, localeContext)
        // The prefix is also read lazily, so a change in `userProfile` after startup reaches the
        // factory.
        val newsArticleUrlFactory = NewsArticleHttpUrlFactory { userProfile.urlInterceptionPrefix }
        Provider.static = StaticProvider(
            appInstallIdentifier,
            launchLogListener,
            appdataNetworking,
            assetPackHtmlProvider,
            assetPackProvider,
            frontSectionChangeNotifier,
            preferences,
            localeContext,
            localNewsFeedIdsListManager,
            theRequestQueue,
            notificationsManager,
            pushConfigProvider,
            remoteDataUpdateCoordinator,
            screenTracker,
            standaloneState,
            foregroundToastPoster,
            urlAsyncFactory,
            userProfile,
            localAssetUrlInterceptor,
            newsArticleUrlFactory,
        )

        // Start Richie.
        Richie.start(application.packageName, application, userProfile.storageLocation)

        // Downloads go under `filesDir`, with `fetch-temp` as the temporary folder. The asset pack
        // downloader and the config updater share this `Fetch`.
        val fetch = Fetch(application.filesDir, File(application.filesDir, "fetch-temp"), appdataNetworking)
        val assetPackDownloader = AssetPackDownloader(this, fetch, assetPackSource)
        val url = application.getString(R.string.m_distribution_service_endpoint)
        appConfigUpdater = AppConfigUpdater(application, application.packageName, userProfile, url, urlAsyncFactory, assetPackDownloader)

        // When dark mode is not allowed, the app is forced into light mode. The setter is called
        // only when the mode is not already `MODE_NIGHT_NO`.
        if (!application.resources.getBoolean(R.bool.m_allow_dark_mode) && AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        // WebView remote debugging is turned on only for builds flagged debuggable or for alpha
        // builds.
        val isDebuggableBuild = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebuggableBuild || AlphaBuildSettings.isAlphaBuild()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // The storage location is read once, inside `setUpCrashReporting`, so crash reports use
        // the location detected at startup.
        setUpCrashReporting(application) { userProfile.storageLocation }
        IssueRenderingLifecycle.loadNativeLibraries()
        Log.level = application.resources.getInteger(R.integer.m_richie_log_level)

        LibraryDeployment.setAssertDebugMode()
    }

    /**
     * Sets up crash reporting on the given storage, turns each assertion failure into an error
     * report, then applies the remote reporting entries from the current config.
     */
    private fun setUpCrashReporting(application: Application, storageLocationProvider: () -> StorageOption) {
        Librarian.setUpCrashReportSystem(application, storageLocationProvider())
        Assertions.setAssertionCallback { Librarian.reportError("Assertion failure", null) }
        setRemoteReportingConfig()
    }

    /**
     * Loops until `userProfile` holds a config. An `Updated` result gives `Updated`, and
     * `NotUpdated` or `Failed` with a stored config gives `NotUpdated`. Otherwise the loop waits
     * and tries again. The waits run 2000, 2200, 2420, 2662 ms and so on, capped at 20000.
     */
    private suspend fun updateAppConfig(): AppConfigResult {
        var delay = 2000L

        while (true) {
            when (val result = appConfigUpdater.updateAppConfigAndAssetPack()) {
                is AppConfigUpdater.Result.Updated -> {
                    val appConfig = userProfile.appConfig
                    if (appConfig != null) {
                        return AppConfigResult.Updated(appConfig)
                    }
                }
                is AppConfigUpdater.Result.NotUpdated -> {
                    val appConfig = userProfile.appConfig
                    if (appConfig != null) {
                        return AppConfigResult.NotUpdated(appConfig)
                    }
                }
                is AppConfigUpdater.Result.Failed -> {
                    val appConfig = userProfile.appConfig
                    if (appConfig != null) {
                        // We have an appconfig we can use.
                        return AppConfigResult.NotUpdated(appConfig)
                    } else {
                        // A failure with no config to fall back on is reported on every attempt. A
                        // 404 gets its own launch error code, and all other failures share the
                        // general one.
                        if (result.httpStatusCode == 404) {
                            standaloneState.onAppInitializationFailed(LaunchError.APP_CONFIG_404.code)
                        } else {
                            standaloneState.onAppInitializationFailed(LaunchError.APP_CONFIG.code)
                        }
                    }
                }
            }

            Log.debug { "Waiting for $delay milliseconds before trying again." }
            delay(delay)
            // The next wait is derived from the one just used. For example, after 2000 ms the next
            // wait is 2200 ms.
            delay = makeRetryDelay(delay)
        }
    }

    /**
     * Marks the state as waiting, obtains a config result, then flushes deferred notification
     * requests and refreshes the reporting config. It then keeps the current app, relaunches, or
     * builds the first instance.
     */
    private suspend fun updateAppConfigAndRestartAppIfNeeded() {
        standaloneState.setWaitingForAppconfig()

        val appConfigResult: AppConfigResult
        if (!canUpdateAppConfig()) {
            Log.debug { "Skipping appconfig update due to something preventing it." }

            // Construct AppConfigResult.NotUpdated based on existing appConfig.
            appConfigResult = AppConfigResult.NotUpdated(userProfile.appConfig!!)
        } else {
            Log.debug { "Updating appconfig and asset pack." }
            appConfigResult = updateAppConfig()
        }
        // The sync step is logged as completed on both paths, including when the sync was skipped.
        launchLogListener.onStepCompleted(LaunchCompletedSteps.SYNC_APP_CONFIG.value)

        // Send requests requested by notification setting changes
        notificationRequestHandler.sendDeferredRequests()

        // Update crash report info in case the appconfig changed it
        setRemoteReportingConfig()

        // A restart needs both a freshly updated config and that config's own flag enabled. A
        // `NotUpdated` result never restarts.
        val shouldRestartApp = appConfigResult is AppConfigResult.Updated &&
            userProfile.appConfig?.enableAppconfigChangeRestart == true

        val appInstance = appInstance
        // With an existing app and no restart, the state goes straight to ready, and no new
        // instance or launch activity is created.
        if (appInstance != null && !shouldRestartApp) {
            Log.debug { "Appconfig not updated. Keeping existing instance." }
            standaloneState.onAppReadyToLaunch()
            return
        }

        Log.debug { "App instance does not exist or appconfig updated. Creating new instance." }

        // Reaching here with an existing instance means a restart was requested. A null instance
        // means this is the first sync, which only creates the app.
        if (appInstance != null && shouldRestartApp) {
            Log.debug { "Appconfig updated with an existing instance. Relaunching app." }

            // Reset StandaloneState
            standaloneState.reset()

            // Only start the launch activity if it isn't already active.
            if (!launchActivityTracker.isActive) {
                // Starts the launch screen again, so it picks up the new instance that
                // `createAppInstance` is about to publish.
                startLaunchActivity(this)
            }
        }

        // Also used on the first foreground, when no instance exists yet.
        createAppInstance(appConfigResult)
    }

    // ApplicationLifecycle.Callbacks
    override fun onAppToBackground() {
        // The app is told first, then the state is set to waiting, so the next foreground sync
        // starts from the waiting state.
        appInstance?.onAppToBackground()

        // start waiting on appconfig
        standaloneState.setWaitingForAppconfig()
    }

    /**
     * Does nothing while a sync is running or after `onCreate` found the SD card storage missing.
     * In the missing-card case `standaloneState` keeps its SD-missing state.
     */
    override fun onAppToForeground() {
        if (foregroundJob != null) {
            Log.debug { "Foregrounding job already in progress, not starting a new one." }
            return
        }

        if (ignoreAppConfig) {
            Log.debug { "Ignoring appconfig updates due to error state in launch." }
            return
        }

        // The app instance gets its foreground call only after the sync finishes, so it always
        // sees the instance chosen by that sync.
        foregroundJob = Scopes.main.launchWithOuterScope {
            updateAppConfigAndRestartAppIfNeeded()

            appInstance?.onAppToForeground()

            foregroundJob = null
        }
    }

    // Application
    override fun onCreate() {
        // A Phoenix restart process skips all setup, so no service, provider or lifecycle is set
        // up in it.
        super.onCreate()
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return
        }

        // Created before the base setup because `ForegroundToastPoster` needs it.
        applicationLifecycle = ApplicationLifecycle(this)
        setUpBaseConfigurations(this)

        // The storage location is read after setup, because `userProfile` is created there. A
        // configured SD card that is absent blocks every later config sync.
        val observedStorageLocation = Provider.static.userProfile.storageLocation
        if (DataStorage.isUsingSdCardStorageButIsNotAvailable(observedStorageLocation, this)) {
            // The configured storage is missing, so skip appconfig updates.
            ignoreAppConfig = true
            standaloneState.setSdCardMissing()
        }
    }

    /**
     * Clears the Picasso memory cache for every trim level, going through the provider's Picasso.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Provider.picasso.single.subscribeBy {
            it.cache.clear()
        }
    }
}

/**
 * The wait before the next app config attempt: at least 2 s, 10 % longer each time, at most 20 s.
 * For example 1000 becomes 2200, 2000 becomes 2200 then 2420, and 19000 becomes 20900, capped to
 * 20000.
 */
internal fun nextAppConfigRetryDelay(delayInMs: Long): Long {
    val minDelay = 2 * 1000L // waits at least 2s
    val maxDelay = 20 * 1000L // waits at most 20s
    // Any smaller input, including zero or a negative value, is raised to 2000 first.
    val braketedDelay = if (delayInMs < minDelay) minDelay else delayInMs
    // The 10% step is truncated to a whole number. For example, 2420 adds 242 to give 2662.
    val increasedDelay = braketedDelay + (braketedDelay * 0.1).toLong()
    return if (increasedDelay > maxDelay) maxDelay else increasedDelay
}
