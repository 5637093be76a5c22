/*
 * Creates news feed providers and caches them by feed URL, so that repeated lookups for one URL
 * share a single provider. Each provider gets its own cache folder under assetsBaseDir, an
 * in-memory download, and a downloader factory that reads an auth token on demand. Configuration
 * lookups decide the refresh flags and the auth mode. A provider created with store keys also
 * refreshes when any of those shared-state keys changes. purgeOldFeedFolders later deletes cache
 * folders that belong neither to active feeds nor to local tab groups.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

// Not thread-safe: it must be accessed from a single thread.
class NewsFeedProviderFactory(
    private val downloadQueue: IUrlDownloadQueue,
    val mraidFileProvider: () -> MRAIDFile?,
    private val assetsBaseDir: String,
    val feedTransformer: FeedTransformer?,
    private val feedUrlProvider: (tabId: TabId) -> String?,
    private val mergeConfigProvider: (tabId: TabId) -> NewsFeedMergeConfiguration?,
    private val newsFeedConfigProvider: (url: String) -> NewsFeedClientConfiguration?,
    private val mergeCallerFactory: MergeCallerFactory,
    private val localTabGroupIds: List<TabGroupId>?,
    val impressionBeaconPoster: ImpressionBeaconPoster,
    private val appLifecycle: ApplicationLifecycle,
    private val entitlementsProvider: EntitlementsProvider?,
    private val oAuth2LoginManager: OAuth2LoginManager?,
    private val disposeBag: CompositeDisposable,
    private val scope: CoroutineScope,
    private val sharedStateStorage: SharedStateStorage,
) {

    /**
     * Keyed by the url argument as given, not by the normalized download URL; temporal providers
     * are never stored here.
     */
    private val newsFeedProviders: HashMap<String, NewsFeedProviderImpl> = HashMap()
    private val backgroundExecutor = ExecutorPool.cpuExecutor
    private val fsExecutor = ExecutorPool.fsExecutor
    private val mainThreadExecutor = UiThreadExecutor
    /**
     * Read once when the factory is constructed; every provider's visibility check goes through
     * this tracker.
     */
    private val sectionFrontVisibilityTracker = Provider.static.sectionFrontVisibilityTracker

    /**
     * Returns a NewsFeedProvider from a configuration.
     */
    fun getNewsFeedProvider(feedConfig: NewsFeedClientConfiguration): NewsFeedProviderImpl = getNewsFeedProvider(
        feedConfig.url,
        feedConfig.mergeConfig?.let { mergeCallerFactory.make(it) },
        feedConfig.triggerRefreshOnStoreKeys
    )

    /**
     * Returns a NewsFeedProvider keyed by the provided [url], reusing an existing provider for the same url.
     */
    fun getNewsFeedProvider(
        url: String,
        configuration: NewsFeedMergeConfiguration?,
        triggerRefreshOnStoreKeys: Set<String>
    ): NewsFeedProviderImpl = getNewsFeedProvider(
        url,
        configuration?.let { mergeCallerFactory.make(it) },
        triggerRefreshOnStoreKeys
    )

    fun getNewsFeedProvider(
        url: String,
        mergeCaller: Single<MergeCaller>?,
        triggerRefreshOnStoreKeys: Set<String>,
    ): NewsFeedProviderImpl {
        // Once a provider exists for a URL, the mergeCaller and store keys of later calls are
        // ignored and the first provider is returned.
        val existingProvider = newsFeedProviders[url]
        if (existingProvider != null) {
            return existingProvider
        }

        // A null cacheKey makes the cache and the downloader use the url itself as their key.
        val newProvider = newsFeedProviderFactory(url, null, mergeCaller)
        newsFeedProviders[url] = newProvider
        if (triggerRefreshOnStoreKeys.isNotEmpty()) {
            // Each new provider with store keys gets one collector launched in scope, which forces
            // update(true) whenever a changed key is in the set; it lives as long as scope does.
            sharedStateStorage.statesChanged
                .filter { changedKey -> triggerRefreshOnStoreKeys.contains(changedKey) }
                .onEach { newProvider.update(true) }
                .launchIn(scope)
        }

        return newProvider
    }

    private fun newsFeedProviderFactory(
        url: String,
        cacheKey: String?,
        mergeCaller: Single<MergeCaller>?,
    ): NewsFeedProviderImpl {
        // An unparseable url throws here, before any folder or download is set up.
        val destinationUrl = URLDownload.getUrlFromString(url) ?: throw IllegalStateException("Invalid URL.")

        // The folder name is derived only from the url, so purgeOldFeedFolders can rebuild the
        // same path to recognize active feeds.
        val cacheDirectory =
            File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url)!!)
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(destinationUrl)
        val cache = NewsFeedCache(
            url,
            File(cacheDirectory, "feed_cache").absolutePath,
            fsExecutor,
            feedTransformer,
            cacheKey ?: url
        )

        // Configuration is looked up by the download URL's string form; with no configuration,
        // both skip flags are false and no token is sent.
        val config = newsFeedConfigProvider(download.url.toString())
        val skipBackgroundRefresh = config?.skipBackgroundRefresh ?: false
        val skipHiddenRefresh = newsFeedConfigProvider(download.url.toString())?.skipHiddenRefresh ?: false
        val authRefreshMode =
            newsFeedConfigProvider(download.url.toString())?.authRefreshMode
                ?: NewsFeedClientConfiguration.AuthRefreshMode.NoAuthorization
        // The background and visibility lambdas are evaluated each time the provider calls them,
        // so they report the current state rather than the state at creation.
        return NewsFeedProviderImpl(
            download.url.toString(),
            skipHiddenRefresh,
            skipBackgroundRefresh,
            { appLifecycle.appInBackground },
            { sectionFrontVisibilityTracker.isSectionFrontVisible(download.url.toString()) },
            { listener: NewsFeedDownloader.Listener ->
                NewsFeedDownloader(
                    downloadQueue,
                    download,
                    cache,
                    listener,
                    mergeCaller,
                    mainThreadExecutor,
                    feedTransformer,
                    cacheKey ?: url,
                    backgroundExecutor,
                    fsExecutor,
                    disposeBag,
                    scope
                ) {
                    // Both authorization modes carry a token source; only NoAuthorization yields
                    // no source, and therefore no token.
                    val tokenSource = when (authRefreshMode) {
                        NewsFeedClientConfiguration.AuthRefreshMode.NoAuthorization -> null
                        is NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorization -> authRefreshMode.source
                        is NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorizationNoHiddenRefresh ->
                            authRefreshMode.source
                    }
                    // The token is read when the downloader invokes this lambda, so a token that
                    // changed since creation is picked up. A missing entitlements provider or
                    // login manager gives null.
                    when (tokenSource) {
                        null -> null
                        NewsFeedClientConfiguration.AuthTokenSource.RICHIE_TOKEN -> entitlementsProvider?.jwt
                        NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ID -> oAuth2LoginManager?.idToken()
                        NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ACCESS -> oAuth2LoginManager?.accessToken()
                    }
                }
            }
        )
    }

    /**
     * Returns null when the tab has no feed URL.
     */
    fun getNewsFeedProviderFromTabId(tabId: TabId): NewsFeedProviderImpl? {
        val url = feedUrlProvider(tabId) ?: return null
        // An empty key set means a provider first created here never refreshes on shared-state
        // changes.
        return getNewsFeedProvider(url, mergeConfigProvider(tabId), emptySet())
    }

    /**
     * This method returns a temporal `NewsFeedProvider` which is not cached.
     */
    fun getTemporalFeedProvider(url: String, cacheKey: String?): NewsFeedProviderImpl =
        newsFeedProviderFactory(url, cacheKey, null)

    /**
     * Runs asynchronously on backgroundExecutor, so deletion may still be in progress after this
     * returns.
     */
    fun purgeOldFeedFolders(currentActiveFeedUrls: Array<String>) {
        backgroundExecutor.execute {
            // These File objects are built exactly as in newsFeedProviderFactory, so contains()
            // matches by path equality.
            val currentActiveFolders = currentActiveFeedUrls.map { url ->
                File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url)!!)
            }
            // Iterate through the contents of our base directory and delete anything that is neither
            // one of the folders of [currentActiveFeedUrls] nor prefixed by a local tab group id
            File(assetsBaseDir).listFiles()?.forEach { fileOrFolder ->
                val tabGroupIdFromFileName = localTabGroupIds?.firstOrNull { fileOrFolder.name.startsWith(it) }
                // A name matches when it starts with any local tab group id; for example, with id
                // "abc" a folder named "abc-1" is kept even if it is not active.
                val folderLinkedToTabGroup = tabGroupIdFromFileName != null
                if (!currentActiveFolders.contains(fileOrFolder) && !folderLinkedToTabGroup) {
                    // Applied to files as well as folders; when assetsBaseDir is missing,
                    // listFiles gives null and nothing is deleted.
                    Helpers.deleteDirectory(fileOrFolder)
                }
            }
        }
    }
}
