/*
 * Holds one NewsFeedProviderFactory for the whole process. configure builds a new factory from its
 * arguments and replaces any earlier one; getFactory returns the last one built. Until the first
 * configure there is no factory, and a reference taken before a later configure still points to
 * the older factory.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the news feed provider factory of the current app configuration.
 */
object NewsFeedProviderFactoryHolder {
    /**
     * Set only by configure.
     */
    private var factory: NewsFeedProviderFactory? = null

    /**
     * Null until configure has run.
     */
    fun getFactory(): NewsFeedProviderFactory? = factory

    /**
     * Each call replaces the stored factory; nothing here disposes of the one it replaces.
     */
    fun configure(
        urlDownloadQueue: IUrlDownloadQueue,
        mraidFileProvider: () -> MRAIDFile?,
        assetResourceDir: String,
        feedTransformer: FeedTransformer?,
        feedURLBuilder: (TabId) -> String?,
        mergeProviderBuilder: (TabId) -> NewsFeedMergeConfiguration?,
        configProvider: (url: String) -> NewsFeedClientConfiguration?,
        mergeCallerFactory: MergeCallerFactory,
        editableSectionIds: List<TabGroupId>?,
        impressionReceiver: ImpressionBeaconPoster,
        applicationLifecycle: ApplicationLifecycle,
        entitlementsProvider: EntitlementsProvider?,
        oAuth2LoginManager: OAuth2LoginManager?,
        disposable: CompositeDisposable,
        scope: CoroutineScope,
        sharedStateStorage: SharedStateStorage,
    ) {
        // The arguments are passed by name under other names, e.g. editableSectionIds becomes
        // localTabGroupIds, impressionReceiver becomes impressionBeaconPoster and disposable
        // becomes disposeBag, so the order of this list does not matter.
        factory = NewsFeedProviderFactory(
            downloadQueue = urlDownloadQueue,
            mraidFileProvider = mraidFileProvider,
            assetsBaseDir = assetResourceDir,
            feedTransformer = feedTransformer,
            feedUrlProvider = feedURLBuilder,
            mergeConfigProvider = mergeProviderBuilder,
            newsFeedConfigProvider = configProvider,
            mergeCallerFactory = mergeCallerFactory,
            localTabGroupIds = editableSectionIds,
            impressionBeaconPoster = impressionReceiver,
            appLifecycle = applicationLifecycle,
            entitlementsProvider = entitlementsProvider,
            oAuth2LoginManager = oAuth2LoginManager,
            disposeBag = disposable,
            scope = scope,
            sharedStateStorage = sharedStateStorage,
        )
    }
}
