/*
 * Sets up and holds one process-wide reader instance that owns the shared image caches, rendering
 * rule engine, download factory, render queue and a registry of per-issue presentation info. The
 * companion's configureInstance must run first, on the main thread, and getInstance throws until
 * it has. Library issues are built here: loadLibraryIssue reads their metadata on the file-system
 * executor, then registers rendering listeners and reports the outcome on the main thread.
 * Presentation info is stored under generated UUID keys, and each entry fans analytics events out
 * to client listeners. A separate lazily created key-value store is kept in the companion.
 */
package fi.selbenix.editions.reader

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.Display

import fi.selbenix.ads.AdManager
import fi.selbenix.common.Assertions
import fi.selbenix.common.Helpers
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.cache.ImageCache
import fi.selbenix.editions.reader.cache.ImageCacheManager
import fi.selbenix.editions.reader.editions.CrosswordsConfig
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration
import fi.selbenix.editions.reader.loading.Factory
import fi.selbenix.editions.reader.model.Issue
import fi.selbenix.editions.reader.model.view.DisplayEnvironment
import fi.selbenix.editions.reader.model.view.IssueViewModel
import fi.selbenix.editions.reader.rendering.ImageRenderQueue
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle
import fi.selbenix.editions.reader.rendering.RuleEngine
import fi.selbenix.editions.reader.util.DisplayResolution

import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The constructor is private, so the only way to build an instance is configureInstance, which
 * passes a single-thread executor and a download factory derived from the ad manager.
 */
class EditionsReader private constructor(
    private val mAdManager: AdManager,
    private val mFileSystemExecutor: Executor,
    display: Display,
    context: Context,
    factory: UrlDownloadFactory
) {
    /**
     * These lateinit fields are all assigned in init, so they are set before any method can run.
     */
    private lateinit var mImageCacheManager: ImageCacheManager
    lateinit var ruleEngine: RuleEngine
        private set
    private lateinit var mFactory: Factory
    private lateinit var mImageRenderQueue: ImageRenderQueue
    private lateinit var mIssuePresentationInfoMap: HashMap<String, IssuePresentationInfo>

    private var bookmarksGateway: BookmarksGateway? = null
    /**
     * Issues receive whichever configuration is current when they are constructed, so a later
     * setEditionsReaderConfiguration call affects only issues created after it.
     */
    private var editionsReaderConfiguration: EditionsReaderConfiguration =
        EditionsReaderConfiguration(false, CrosswordsConfig(false, null), false)

    /**
     * Keys of the downloaded issues' archives, shared by the loading and the opening of issues.
     */
    val tarKeyStore: TarKeyStore = TarKeyStore(context)

    init {
        println("Maggio version 202408013")

        // Construction must happen on the main thread; configureInstance is therefore main-thread
        // only as well.
        Assertions.assertMainThread()

        // A missing permission throws here, so configureInstance propagates the exception and the
        // singleton stays unconfigured.
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw IllegalStateException("Maggio requires permission '${Manifest.permission.INTERNET}'.")
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw IllegalStateException("Maggio requires permission '${Manifest.permission.ACCESS_NETWORK_STATE}'.")
        }

        // Maximum heap size in megabytes:
        val availableMemoryInMegabytes = Runtime.getRuntime().maxMemory() / (1024 * 1024)

        // Devices with less than 256 MB of heap are flagged as low-memory:
        val displayResolution = DisplayResolution(display, context)
        // Both portrait and landscape dimensions are read up front, so issues get sizes for either
        // orientation without querying the display again.
        val screenWidthPortrait = displayResolution.portraitScreenWidth
        val screenHeightPortrait = displayResolution.portraitScreenHeight
        val screenWidthLandscape = displayResolution.landscapeScreenWidth
        val screenHeightLandscape = displayResolution.landscapeScreenHeight
        // For example, maxMemory of 536870912 bytes gives 512 MB and is not flagged, while 192 MB
        // is flagged.
        EditionsReaderGlobals.CANVAS.setDeviceInfo(availableMemoryInMegabytes < 256, displayResolution)

        // Unlike the megabyte value above, the raw maxMemory in bytes is passed here, together
        // with the device dpi.
        Issue.configure(DisplayEnvironment(screenWidthPortrait, screenHeightPortrait, screenWidthLandscape, screenHeightLandscape, Runtime.getRuntime().maxMemory(), Helpers.getDeviceDpi(context)))
        mAdManager.setUsesSlotAds()
        // Two caches are then registered, thumbnails with 0.05f and full-size with 0.1f;
        // getImageCache indexes these by the CACHE_ID constants.
        mImageCacheManager = ImageCacheManager(2)
        mImageCacheManager.setUpCache(ImageCacheManager.CACHE_ID_THUMBNAILS, 0.05f)
        mImageCacheManager.setUpCache(ImageCacheManager.CACHE_ID_FULLSIZE, 0.1f)
        ruleEngine = RuleEngine()

        val downloadQueue = URLDownloadQueue("fi.selbenix.Maggio.downloadQueue", context, factory)
        // The factory shares the same rule engine, executor and tarKeyStore as the issues created
        // below, so downloads and issue loading use one set of these objects.
        mFactory = Factory(ruleEngine, mAdManager, downloadQueue, mFileSystemExecutor, tarKeyStore)
        // The render queue is given the display dpi scale rounded up rather than the raw dpi.
        mImageRenderQueue = ImageRenderQueue(context, ruleEngine, Helpers.getDisplayDpiScaleCeiled(context))

        // Keys are the UUID strings generated by insertNewPresentationInfo.
        mIssuePresentationInfoMap = HashMap()
    }

    fun setEditionsReaderConfiguration(editionsReaderConfiguration: EditionsReaderConfiguration) {
        this.editionsReaderConfiguration = editionsReaderConfiguration
    }

    fun getEditionsReaderConfiguration(): EditionsReaderConfiguration {
        return editionsReaderConfiguration
    }

    fun setBookmarksGateway(bookmarksGateway: BookmarksGateway?) {
        this.bookmarksGateway = bookmarksGateway
    }

    fun getBookmarksGateway(): BookmarksGateway? {
        return bookmarksGateway
    }

    val adManager: AdManager
        get() = mAdManager

    fun getImageCacheManager(): ImageCacheManager {
        return mImageCacheManager
    }

    fun getImageRenderQueue(): ImageRenderQueue {
        return mImageRenderQueue
    }

    /**
     * Returns immediately; with the single-thread executor from configureInstance, queued loads
     * run one after another in submission order.
     */
    fun loadLibraryIssue(identifier: String, basePath: File, listener: LibraryIssueAdditionListener) {
        mFileSystemExecutor.execute {
            loadLibraryIssueBody(identifier, basePath, listener)
        }
    }

    /**
     * Runs on the executor thread; only the blocking metadata read happens here, and everything
     * that touches the rule engine or the listener is posted to the main looper.
     */
    private fun loadLibraryIssueBody(identifier: String, basePath: File, listener: LibraryIssueAdditionListener) {
        val bitmapManagerInfoLoadListener = IssueRenderingLifecycle.create(identifier)

        val issue = LibraryIssue(identifier,
                basePath,
                mAdManager,
                mFactory,
                mFileSystemExecutor,
                bitmapManagerInfoLoadListener,
                editionsReaderConfiguration,
                tarKeyStore)

        // Metadata loading reports failure through its return value
        val maybeError: Exception? = issue.loadMetadata()

        val handler = Handler(Looper.getMainLooper())
        handler.post {
            Assertions.assertMainThread()
            // The lifecycle listener may be null, in which case nothing is registered with the
            // rule engine.
            if (bitmapManagerInfoLoadListener != null) {
                ruleEngine.addRenderingLifecycleListener(bitmapManagerInfoLoadListener)
            }
            // Exactly one of the two callbacks fires, always on the main thread. On failure the
            // issue is cancelled, marked for deletion and invalidated before the listener hears
            // about it, but its directory on disk is left in place.
            if (maybeError == null) {
                listener.onLoadedLibraryIssue(this@EditionsReader, issue, basePath)
            } else {
                issue.cancel()
                issue.willBeDeleted()
                issue.invalidate()
                listener.onFailedLoadingLibraryIssue(this@EditionsReader, identifier, basePath, maybeError)
            }
        }
    }

    /**
     * Unlike loadLibraryIssue, this runs synchronously on the caller's thread and does not load
     * metadata. An empty identifier throws IllegalArgumentException from require.
     */
    fun createLibraryIssue(identifier: String, basePath: File): LibraryIssue {
        require(identifier.isNotEmpty()) { "IssueID must not be null or empty" }
        val listener = IssueRenderingLifecycle.create(identifier)
        if (listener != null) {
            ruleEngine.addRenderingLifecycleListener(listener)
        }
        return LibraryIssue(identifier, basePath, mAdManager, mFactory, mFileSystemExecutor, listener, editionsReaderConfiguration, tarKeyStore)
    }

    /**
     * The base path is read before invalidate(), and the directory is deleted only after the issue
     * is invalidated and its listener is removed from the rule engine. A null base path skips the
     * deletion.
     */
    fun deleteLibraryIssue(issue: LibraryIssue) {
        issue.willBeDeleted()
        val basePath = issue.getBasePath()
        issue.invalidate()
        // The nullable cast accepts null, but a non-null listener of another type would throw
        // ClassCastException.
        val listener = issue.getCommonBitmapManagerInfoLoadListener() as IssueRenderingLifecycle?
        if (listener != null) {
            ruleEngine.removeRenderingLifecycleListener(listener)
        }

        if (basePath != null) {
            Helpers.deleteDirectory(basePath)
        }
    }

    /**
     * A miss is logged as an error and null is returned rather than an exception being thrown.
     */
    fun getPresentationInfo(identifier: String): IssuePresentationInfo? {
        val result = mIssuePresentationInfoMap[identifier]
        if (result == null) {
            Log.error("No IssuePresentationInfo for identifier '$identifier'.")
        }
        return result
    }

    /**
     * Only info without an identifier is accepted, so the same object cannot be registered twice.
     * It is stamped with a random UUID string, which is also the returned map key.
     */
    fun insertNewPresentationInfo(info: IssuePresentationInfo): String {
        if (info.identifier != null) {
            throw IllegalArgumentException("Presentation info already has identifier")
        }
        val uuid = UUID.randomUUID().toString()
        info.identifier = uuid
        mIssuePresentationInfoMap[uuid] = info
        return uuid
    }

    /**
     * An unknown identifier is a no-op. A found entry has its client analytics listeners cleared
     * as it is dropped.
     */
    fun deletePresentationInfo(identifier: String) {
        val info = mIssuePresentationInfoMap.remove(identifier)
        info?.removeAnalyticsListeners()
    }

    fun getImageCache(cacheIndex: Int): ImageCache {
        return mImageCacheManager.getCache(cacheIndex)
    }

    /**
     * Both callbacks are invoked on the main thread by loadLibraryIssueBody.
     */
    interface LibraryIssueAdditionListener {
        fun onLoadedLibraryIssue(editionsReader: EditionsReader, issue: LibraryIssue, basePath: File)
        fun onFailedLoadingLibraryIssue(editionsReader: EditionsReader, identifier: String, basePath: File, cause: Exception)
    }

    /**
     * Wraps one issue view model with the product tag and identifier assigned by EditionsReader,
     * plus the analytics listeners registered for it.
     */
    class IssuePresentationInfo(val issue: IssueViewModel) {
        var productTag: String? = null
        var identifier: String? = null

        private val clientAnalyticsListeners = mutableListOf<AnalyticsListener>()
        private var analyticsListenerFacade: AnalyticsListener? = null
        /**
         * The getters read productTag and the view model on every call, so a productTag set after
         * creation still shows up in later events.
         */
        private val analyticsInfo = object : AnalyticsListener.AnalyticsInfo {
            override fun getProductTag(): String? = this@IssuePresentationInfo.productTag
            override fun getIssueID(): String = issue.ID
            override fun getIssueTitle(): String = issue.title
            override fun getProductName(): String = issue.productName
        }

        fun addAnalyticsListener(listener: AnalyticsListener) {
            clientAnalyticsListeners.add(listener)
        }

        /**
         * The facade is built lazily on first access and then reused. Each event is forwarded to
         * every client listener with this object's own analyticsInfo in place of the info passed
         * in. The list is read at call time, so listeners added later also receive events.
         */
        val analyticsListener: AnalyticsListener get() {
            if (analyticsListenerFacade == null) {
                analyticsListenerFacade = object : AnalyticsListener {
                    override fun onIssueReadingActivityDestroy(info: AnalyticsListener.AnalyticsInfo) {
                        for (listener in clientAnalyticsListeners) {
                            listener.onIssueReadingActivityDestroy(analyticsInfo)
                        }
                    }

                    override fun onDidStartReading(info: AnalyticsListener.AnalyticsInfo) {
                        for (listener in clientAnalyticsListeners) {
                            listener.onDidStartReading(analyticsInfo)
                        }
                    }

                    override fun onNavigatedToPage(activity: Activity, analyticsInfo: AnalyticsListener.AnalyticsInfo, spreadIndex: Int, pageIndex: Int, totalPages: Int, pageId: String, pageTitle: String?, pageKicker: String?, pageAnalyticsId: String?, gesture: String, orientation: String) {
                        for (listener in clientAnalyticsListeners) {
                            // The parameter named analyticsInfo shadows the field, so the
                            // qualified reference is needed to pass this object's info rather than
                            // the caller's.
                            listener.onNavigatedToPage(activity, this@IssuePresentationInfo.analyticsInfo, spreadIndex, pageIndex, totalPages, pageId, pageTitle, pageKicker, pageAnalyticsId, gesture, orientation)
                        }
                    }

                    override fun onNavigatedToThumbnailGrid(info: AnalyticsListener.AnalyticsInfo, gesture: String, orientation: String) {
                        for (listener in clientAnalyticsListeners) {
                            listener.onNavigatedToThumbnailGrid(analyticsInfo, gesture, orientation)
                        }
                    }

                    override fun onRotated(info: AnalyticsListener.AnalyticsInfo, orientation: String) {
                        for (listener in clientAnalyticsListeners) {
                            listener.onRotated(analyticsInfo, orientation)
                        }
                    }

                    override fun onLinkClicked(info: AnalyticsListener.AnalyticsInfo, source: String, url: String) {
                        for (listener in clientAnalyticsListeners) {
                            listener.onLinkClicked(analyticsInfo, source, url)
                        }
                    }

                    override fun onDidStartFillingCrossword(info: AnalyticsListener.AnalyticsInfo, pageIndex: Int, contentIndex: Int, pageTitle: String?, pageKicker: String?, pageAnalyticsId: String?, orientation: String) {
                        for (listener in clientAnalyticsListeners) {
                            listener.onDidStartFillingCrossword(analyticsInfo, pageIndex, contentIndex, pageTitle, pageKicker, pageAnalyticsId, orientation)
                        }
                    }

                    override fun onOpenedTOC(info: AnalyticsListener.AnalyticsInfo, title: String) {
                        for (listener in clientAnalyticsListeners) {
                            listener.onOpenedTOC(analyticsInfo, title)
                        }
                    }

                    override fun onClosedTOC(info: AnalyticsListener.AnalyticsInfo, title: String) {
                        for (listener in clientAnalyticsListeners) {
                            listener.onClosedTOC(analyticsInfo, title)
                        }
                    }
                }
            }
            return analyticsListenerFacade!!
        }

        /**
         * After clearing, the cached facade still exists but forwards each event to nobody.
         */
        fun removeAnalyticsListeners() {
            clientAnalyticsListeners.clear()
        }
    }

    companion object {
        /**
         * This is the singleton reference. configureInstance sets it, and invalidateInstance
         * clears it so that a later configure builds a fresh reader.
         */
        private var instance: EditionsReader? = null
        private var mKeyValueStore: KeyValueStore? = null

        const val MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY = "MaggioReaderIssuePresentationIdentifier"
        const val ANALYTICS_PRODUCT_TAG = "ProductTag"
        const val KEY_SPREAD_SELECTION_COLOR = "MaggioSpreadSelectionColor"
        const val KEY_LAST_PAGE_INDEX = "lastPageIndex."

        /**
         * A second call while an instance exists only records a breadcrumb and ignores its
         * arguments, including a different ad manager or display.
         */
        @JvmStatic
        fun configureInstance(adManager: AdManager, display: Display, context: Context) {
            if (instance != null) {
                RichieErrorReporting.addBreadcrumb("Maggio instance already configured")
                return
            }

            val executor: ExecutorService = Executors.newSingleThreadExecutor()
            val factory = AdsPrivateApi.appdataNetworking(adManager)
            instance = EditionsReader(adManager, executor, display, context, factory)
        }

        @JvmStatic
        val isInstanceConfigured: Boolean
            get() = instance != null

        @JvmStatic
        fun getInstance(): EditionsReader {
            return instance ?: throw IllegalStateException("Instance not configured")
        }

        /**
         * Only the reference is dropped; callers still holding the old instance keep using it, and
         * getInstance throws until configureInstance runs again.
         */
        @JvmStatic
        fun invalidateInstance() {
            instance = null
        }

        /**
         * Synchronized on the companion so that concurrent first calls create only one store. The
         * store lives in its own field, so it survives invalidateInstance.
         */
        @JvmStatic
        @Synchronized
        fun getGlobalKeyValueStore(context: Context): KeyValueStore {
            if (mKeyValueStore == null) {
                mKeyValueStore = KeyValueStore(
                        getGlobalParametersStoreFile(context),
                        Executors.newSingleThreadExecutor(),
                        NormalClock()
                )
            }
            return mKeyValueStore!!
        }

        /**
         * The file sits in the app cache directory, so its contents can disappear whenever the
         * system clears that cache.
         */
        private fun getGlobalParametersStoreFile(context: Context): File {
            return File(context.cacheDir, "maggio-globalparameters.json")
        }
    }
}
