/*
 * Builds the audiobook library and all its collaborators from one library location, which defaults
 * to the app's files directory. Each directory comes from FileProvider, and the executors come
 * from the shared ExecutorPool. Most collaborators are also published through the Provider holders
 * so other code can reach them. Construction runs top to bottom: the cover store, download manager
 * and cache, then the DRM factory and license store. Track handling and the library itself are
 * built on top of these. The finished library is registered last and returned.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import androidx.media3.datasource.cache.CacheDataSource
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownloadQueue
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json

public fun createAudiobookLibrary(
    context: Context,
    adManager: AdManager,
    tokenProvider: TokenProvider,
    externalUrlProvider: ExternalUrlProvider,
    libraryLocation: File = context.filesDir,
    downloadFactory: UrlDownloadFactory,
    jsonSerialization: Json,
): AudiobookLibrary {
    val audiobooksDirectory = FileProvider.audiobooksDirectory(libraryLocation)

    val fsExecutor = ExecutorPool.fsExecutor
    val uiExecutor = ExecutorPool.uiExecutor
    val cpuExecutor = ExecutorPool.cpuExecutor

    // One download queue is shared by the cover stores, the playback URL fetch and the license
    // store's async URL factory.
    val urlDownloadQueue = URLDownloadQueue(
        name = "fi.selbenix.audiobooks.downloads",
        context = context,
        urlDownloadFactory = downloadFactory
    )

    // This single-thread executor is given only to the offline license store, so the requests it
    // runs there execute one at a time.
    val requestExecutor = Executors.newSingleThreadExecutor()

    val coverImageStore = CoverImageStore(
        context,
        FileProvider.coverImageDirectory(libraryLocation),
        FileProvider.downloadTempDirectory(libraryLocation),
        urlDownloadQueue
    )

    // The store is published before the legacy check, and the legacy migration also targets this
    // same instance.
    Provider.coverImageStore.set(coverImageStore)

    // Covers stored in the legacy location are migrated into the new cover image store
    val legacyCoverImageDirectory = FileProvider.legacyCoverImageDirectory(libraryLocation)
    // Migrations are created only when the legacy directory exists; otherwise the library gets
    // null. The legacy store reuses the same temp directory and queue as the new one.
    val migrations = if (legacyCoverImageDirectory.exists()) {
        val legacyCoverStore = CoverImageStore(
            context,
            legacyCoverImageDirectory,
            FileProvider.downloadTempDirectory(libraryLocation),
            urlDownloadQueue
        )
        Migrations(legacyCoverStore, legacyCoverImageDirectory, coverImageStore)
    } else {
        null
    }

    // The result is destructured into the download manager, the HTTP data source factory and the
    // cache, all built over the track contents directory.
    val (downloadManager, httpDataSourceFactory, cache) = DownloadManagerFactory.create(
        context = context,
        trackContentsDirectory = FileProvider.trackContentsDirectory(libraryLocation)
    )

    val drmSessionManagerFactory = DrmSessionManagerFactory(
        externalUrlProvider = externalUrlProvider,
        httpDataSourceFactory = httpDataSourceFactory
    )

    Provider.drmSessionManagerFactory.set(drmSessionManagerFactory)

    // Reads are served from the cache, and misses go upstream through the HTTP factory. A null
    // write sink factory makes the cache read-only here, so streamed data is not written into it.
    val cacheDataSourceFactory = CacheDataSource.Factory().apply {
        setCache(cache)
        setUpstreamDataSourceFactory(httpDataSourceFactory)
        setCacheWriteDataSinkFactory(null)
    }

    Provider.cacheDataSourceFactory.set(cacheDataSourceFactory)

    val playbackUrlFetch = PlaybackUrlFetch(urlDownloadQueue)

    val offlineLicenseStore = OfflineLicenseStore(
        context,
        FileProvider.licenseDirectory(libraryLocation),
        cacheDataSourceFactory,
        drmSessionManagerFactory,
        tokenProvider,
        requestExecutor,
        uiExecutor,
        UrlAsyncFactory(urlDownloadQueue)
    )

    Provider.offlineLicenseStore.set(offlineLicenseStore)

    // Offline track events are delivered on the UI executor through an RxJava scheduler that wraps
    // it.
    val offlineTrackManager = OfflineTrackManager(
        downloadManager = downloadManager,
        playbackUrlFetch = playbackUrlFetch,
        offlineLicenseStore = offlineLicenseStore,
        scheduler = Schedulers.from(uiExecutor)
    )

    // Track states combine the persisted download index with the live offline track events.
    val trackStates = TrackStates(
        downloadIndex = downloadManager.downloadIndex,
        offlineTrackEventsObservable = offlineTrackManager.offlineTrackEvents
    )

    val trackMetadataStore = TrackMetadataStore(
        trackMetadataContentsDirectory = FileProvider.trackMetadataContentsDirectory(libraryLocation),
        albumMetadataContentsDirectory = FileProvider.albumMetadataContentsDirectory(libraryLocation),
        backgroundExecutor = fsExecutor,
        jsonSerialization = jsonSerialization
    )

    // Passing the license store's renewal listener lets forced license renewals reach the track
    // store.
    val trackStore = TrackStore(
        trackStates = trackStates,
        metadataStore = trackMetadataStore,
        coverImageStore = coverImageStore,
        offlineTrackManager = offlineTrackManager,
        forceLicenseRenewalListener = offlineLicenseStore.licenseForceRenewed
    )

    // The media item provider reuses the same cache-backed data source factory and does its
    // background work on the CPU executor.
    Provider.mediaItemProvider.set(
        MediaItemProvider(
            trackStore = trackStore,
            downloadIndex = downloadManager.downloadIndex,
            playbackUrlFetch = playbackUrlFetch,
            offlineLicenseStore = offlineLicenseStore,
            backgroundExecutor = cpuExecutor,
            dataSourceFactory = cacheDataSourceFactory
        )
    )

    val audiobookFactory = AudiobookFactory(
        trackStore = trackStore,
        coverImageStore = coverImageStore
    )

    val audiobookLibrary = AudiobookLibrary(
        audiobooksDirectory = audiobooksDirectory,
        audiobookFactory = audiobookFactory,
        fileSystemExecutor = fsExecutor,
        mainThreadExecutor = uiExecutor,
        context = context,
        trackStore = trackStore,
        migrations = migrations
    )

    // The billing analytics listener is attached before the library is published, so it is in
    // place before Provider exposes the library.
    audiobookLibrary.addPlayerAnalyticsEventListener(BillingAnalyticsLogger(adManager))

    Blur.configure(uiExecutor, cpuExecutor)

    val playingNotificationBuilder = PlayingNotificationBuilder(uiExecutor, cpuExecutor, coverImageStore)
    Provider.playingNotificationBuilder.set(playingNotificationBuilder)

    // The library is registered only after every dependency it relies on has been set in Provider.
    Provider.audiobookLibrary.set(audiobookLibrary)

    return audiobookLibrary
}
