/*
 * Builds a DownloadManager that stores downloads in a SimpleCache in the given directory and
 * fetches them over Cronet, then returns it together with that same data source factory and cache
 * for the caller.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.exoplayer.offline.DownloadManager
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.chromium.net.CronetEngine

object DownloadManagerFactory {

    fun create(context: Context, trackContentsDirectory: File): Triple<DownloadManager, CronetDataSource.Factory, SimpleCache> {
        val databaseProvider = StandaloneDatabaseProvider(context.applicationContext)

        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        val cronetDataSourceFactory = CronetDataSource.Factory(CronetEngine.Builder(context).build(), executor)

        // NoOpCacheEvictor never evicts downloaded content to free space; SimpleCache also allows
        // one instance per directory, so create should run once per directory.
        val downloadCache = SimpleCache(trackContentsDirectory, NoOpCacheEvictor(), databaseProvider)

        val downloadManager = DownloadManager(
            /* context = */ context,
            /* databaseProvider = */ databaseProvider,
            /* cache = */ downloadCache,
            /* upstreamFactory = */ cronetDataSourceFactory,
            /* executor = */ Executor {
                it.run()
            }
        )

        // Downloads run one at a time.
        downloadManager.maxParallelDownloads = 1
        return Triple(downloadManager, cronetDataSourceFactory, downloadCache)
    }
}
