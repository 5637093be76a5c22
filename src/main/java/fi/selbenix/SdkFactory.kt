/*
 * Builds the SDK's shared components on demand and caches each one as a Deferred job: the
 * downloaded app config, the ad manager, the Editions instance and the book library controller.
 * Each builder first awaits a stored job, so callers that arrive after a job is stored share its
 * result. The dependency chain is books() → adManager() and editions(), editions() → adManager(),
 * and adManager() → appconfig(), which downloads the config. Jobs start on Scopes.main through
 * asyncWithOuterScope, and the callback APIs are bridged to suspension with suspendCoroutine. Any
 * failure clears the job's field, so the next call retries from scratch.
 */
package fi.selbenix

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BindingOverrideAdapterFactory
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.library.EditionsInitToken
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.AdsConfig
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.coroutines.asyncWithOuterScope
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Deferred

/**
 * richieAppIdentifier picks the config URL and is handed to Editions and BookLibraryController;
 * storageLocation reaches only AdManager.
 */
internal class SdkFactory(
    private val richieAppIdentifier: String,
    context: Context,
    private val storageLocation: StorageOption = StorageOption.INTERNAL
) {
    /**
     * Inside the initializers below, a bare `context` is the constructor parameter, not this
     * property; NetworkStateProvider is the only one that receives it that way.
     */
    private val context: Context = context.applicationContext
    /**
     * One preferences file is shared by the config store and the downloader.
     */
    private val preferences: SharedPreferences =
        this.context.getSharedPreferences("richie-sdk-appconfig", Context.MODE_PRIVATE)

    internal val appconfigStore = AppconfigStore(AdsConfig.serializer(), preferences)
    /**
     * This single networking instance serves as both networking arguments of the downloader and is
     * also passed to AdManager, Editions and the controller.
     */
    private val appdataNetworking = AppdataNetworkingImpl(this.context)
    private val appconfigDownload = AppconfigDownload(
        UrlProvider.appConfigUrl(this.context, richieAppIdentifier),
        appdataNetworking,
        appdataNetworking,
        appconfigStore,
        preferences,
        NetworkStateProvider(context)
    )

    /**
     * In each job field, null means either not started or last attempt failed; a non-null job may
     * still be running.
     */
    internal var appconfigDownloadJob: Deferred<AdsConfig>? = null
    private var adsJob: Deferred<AdManager>? = null
    internal var editionsInitJob: Deferred<Editions>? = null
    private var booksJob: Deferred<BookLibraryController>? = null

    private suspend fun appconfig(): AdsConfig {
        // A job that failed has already been cleared, so a non-null job here is either running or
        // has succeeded.
        return appconfigDownloadJob?.await() ?: Scopes.main.asyncWithOuterScope<AdsConfig> {
            suspendCoroutine { cb ->
                appconfigDownload.download {
                    // The download callback carries no result, so success is judged only by
                    // whether the store holds a config afterwards.
                    val appconfig = appconfigStore.appconfig
                    if (appconfig != null) {
                        cb.resume(appconfig)
                    } else {
                        // Clearing the job lets the next call retry the download.
                        appconfigDownloadJob = null
                        cb.resumeWithException(Exception("Could not get appconfig"))
                    }
                }
            }
        }.also {
            // The job is stored before awaiting so that later calls reuse it instead of
            // downloading again.
            appconfigDownloadJob = it
        }.await()
    }

    private fun createAdManager(config: SdkConfig): AdManager {
        // A config without an ads identifier fails here, and adManager() then clears its job.
        val adsIdentifier = config.adsIdentifier ?: throw Exception("Richie app identifier not found in config")
        val manager = AdManager.create(context, adsIdentifier, storageLocation, appdataNetworking)
        manager.setUsesSlotAds()
        return manager
    }

    private suspend fun createEditions(
        adManager: AdManager,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        configuration: EditionsConfiguration,
        bookmarksGateway: BookmarksGateway?
    ): Editions {

        val editions = Editions(
            richieAppIdentifier,
            tokenProvider,
            analyticsListener,
            context,
            adManager,
            configuration,
            appdataNetworking,
            bookmarksGateway,
        )
        // This also assigns editionsInitJob while editions() may already have stored its outer job
        // there. The field can end up pointing at either job, and both resolve to the same
        // instance.
        return Scopes.main.asyncWithOuterScope<Editions> {
            suspendCoroutine { cb ->
                editions.initialize {
                    if (it) {
                        cb.resume(editions)
                    } else {
                        // The field is cleared before resuming with the error, so a retry never
                        // sees the failed job.
                        editionsInitJob = null
                        cb.resumeWithException(Exception("Could not initialize Editions"))
                    }
                }
            }
        }.also {
            editionsInitJob = it
        }.await()

    }

    suspend fun adManager(): AdManager {
        // For example, a failed config download propagates through appconfig(), clears adsJob here
        // and is rethrown to every awaiting caller.
        return adsJob?.await() ?: Scopes.main.asyncWithOuterScope<AdManager> {
            try {
                createAdManager(appconfig())
            } catch (e: Exception) {
                adsJob = null
                throw e
            }
        }.also { adsJob = it }.await()
    }

    suspend fun books(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        configuration: EditionsConfiguration,
        bookOpening: BookOpening? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
        fontProvider: DataBindingValueProvider.Fonts? = null,
        colorProvider: DataBindingValueProvider.Colors? = null,
        analyticsEventListener: BooksAnalyticsEventListener? = null,
        extraCompositions: Collection<String> = listOf()
    ): BookLibraryController {
        // Once a controller exists, every later call returns it and ignores all arguments.
        return booksJob?.await() ?: Scopes.main.asyncWithOuterScope<BookLibraryController> {
            try {
                val adManager = adManager()
                // A failed Editions setup is logged and tolerated; the controller is then built
                // without an Editions context.
                val editions = try {
                    // No bookmarks gateway is passed here, and if Editions is already cached, its
                    // own gateway and settings are used.
                    editions(tokenProvider, analyticsListener, configuration, null)
                } catch (throwable: Throwable) {
                    Log.warn(throwable)
                    null
                }

                BookLibraryController(
                    context,
                    richieAppIdentifier,
                    extraCompositions,
                    adManager,
                    tokenProvider,
                    editions?.let {
                        // The token is marked completed because Editions has already been awaited;
                        // the listener is reused as the logger only if it implements
                        // EditionsEventLogger.
                        EditionsBooksContext(
                            it,
                            EditionsInitToken.completed(),
                            analyticsListener as? EditionsEventLogger ?: EditionsEventLogger(adManager)
                        )
                    },
                    bookOpening,
                    categoryListIconProvider,
                    bindingOverrideAdapterFactory,
                    fontProvider,
                    colorProvider,
                    appdataNetworking,
                    analyticsEventListener
                )
            } catch (e: Exception) {
                // Only ad manager or controller construction failures reach here, since Editions
                // errors are swallowed above.
                booksJob = null
                throw e
            }
        }.also { booksJob = it }.await()
    }

    suspend fun editions(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        configuration: EditionsConfiguration,
        bookmarksGateway: BookmarksGateway?
    ): Editions {
        // The job is cached before the ad manager is awaited, so arguments passed after a
        // successful initialization have no effect.
        return editionsInitJob?.await() ?: Scopes.main.asyncWithOuterScope<Editions> {
            // The ad manager is created or reused first because Editions needs it for
            // construction.
            try {
                val adManager = adManager()
                createEditions(
                    adManager,
                    tokenProvider,
                    analyticsListener,
                    configuration,
                    bookmarksGateway
                )
            } catch (e: Exception) {
                // Clearing the job covers failures from both the ad manager and Editions
                // initialization.
                editionsInitJob = null
                throw e
            }
        }.also { editionsInitJob = it }.await()
    }
}
