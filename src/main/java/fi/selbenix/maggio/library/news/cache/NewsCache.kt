/*
 * Stores offline article documents, their images and assets, and which section keeps which
 * article, in one SQLite database. NewsCacheDatabase opens the file when first needed and reuses
 * the open handle after that. NewsCache runs each query through io, which moves the work to the
 * file-system dispatcher and runs one query at a time per cache instance. An article stays in the
 * articles table while at least one offline row points to it. unmarkOffline removes those rows,
 * and deleteOrphanedArticles then removes articles nothing points to, along with their assets, so
 * the two calls go in that order. create must run before any other query, since the tables exist
 * only after it.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.IntSize
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.Provider
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import java.io.File
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

/**
 * Where the news cache database lives.
 */
class NewsCacheDatabase(private val location: Location) {
    sealed class Location {
        data class DatabaseFile(val file: File) : Location()
    }

    val file: File
        get() = when (location) {
            is Location.DatabaseFile -> location.file
        }

    private var database: SQLiteDatabase? = null

    /**
     * Synchronized so two callers cannot open two handles at once; a handle that has been closed
     * is replaced by a newly opened one.
     */
    @Synchronized
    fun open(): SQLiteDatabase = database?.takeIf { it.isOpen } ?: run {
        // Missing parent directories are made first so the database file can be created inside
        // them.
        file.parentFile?.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).also { database = it }
    }
}

/**
 * The offline copies of article documents (kept for the sections that hold them) and of their
 * images and assets.
 */
class NewsCache(private val database: NewsCacheDatabase) {
    class CachedArticle(val data: ByteArray)

    class CachedAsset(val data: ByteArray)

    /**
     * Every access goes through open(), so it gets the kept handle or a reopened one.
     */
    private val db: SQLiteDatabase
        get() = database.open()

    fun create() {
        db.execSQL("CREATE TABLE IF NOT EXISTS articles (publisher_id TEXT NOT NULL, content_hash TEXT NOT NULL, data BLOB NOT NULL, PRIMARY KEY (publisher_id, content_hash))")
        db.execSQL("CREATE TABLE IF NOT EXISTS offline (section_url TEXT NOT NULL, publisher_id TEXT NOT NULL, content_hash TEXT NOT NULL, PRIMARY KEY (section_url, publisher_id, content_hash))")
        db.execSQL("CREATE TABLE IF NOT EXISTS assets (url TEXT PRIMARY KEY, url_without_query TEXT NOT NULL, publisher_id TEXT NOT NULL, content_hash TEXT NOT NULL, mime_type TEXT NOT NULL, pixels INTEGER NOT NULL, data BLOB NOT NULL)")
    }

    /**
     * A null content hash maps to the same key as an empty one, because every content_hash column
     * is NOT NULL.
     */
    private val NewsArticleIdentification.hash: String
        get() = contentHash.orEmpty()

    suspend fun readArticle(id: NewsArticleIdentification): CachedArticle? = io {
        db.rawQuery("SELECT data FROM articles WHERE publisher_id = ? AND content_hash = ?", arrayOf(id.publisherId, id.hash)).use { cursor ->
            if (cursor.moveToFirst()) CachedArticle(cursor.getBlob(0)) else null
        }
    }

    suspend fun containsArticle(id: NewsArticleIdentification): Boolean = readArticle(id) != null

    /**
     * Marks a cached article as kept for the section.
     */
    suspend fun markArticleForOffline(id: NewsArticleIdentification, sectionUrl: URL) = io {
        // Because of the three-column primary key, marking the same article again for the same
        // section leaves the single existing row untouched.
        db.insertWithOnConflict("offline", null, ContentValues().apply {
            put("section_url", sectionUrl.toString())
            put("publisher_id", id.publisherId)
            put("content_hash", id.hash)
        }, SQLiteDatabase.CONFLICT_IGNORE)
        Unit
    }

    suspend fun keepArticleForOffline(id: NewsArticleIdentification, sectionUrl: URL, data: ByteArray) {
        io {
            // REPLACE lets a newer download of the same id overwrite the stored bytes; the article
            // is marked for the section after its row is written.
            db.insertWithOnConflict("articles", null, ContentValues().apply {
                put("publisher_id", id.publisherId)
                put("content_hash", id.hash)
                put("data", data)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
        markArticleForOffline(id, sectionUrl)
    }

    /**
     * Lets go of the section's articles other than the given ones, which it still lists.
     */
    suspend fun unmarkOffline(sectionUrl: URL, keptIds: Collection<NewsArticleIdentification>) = io {
        // Kept ids become the same (publisher id, hash) pairs the rows hold. Example: rows A, B
        // and C for the section with A and B kept, so only C's row is deleted.
        val kept = keptIds.map { it.publisherId to it.hash }.toSet()
        // All rows are read into a list before any delete runs, so no delete happens while the
        // cursor is open.
        db.rawQuery("SELECT publisher_id, content_hash FROM offline WHERE section_url = ?", arrayOf(sectionUrl.toString())).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) to cursor.getString(1) else null }.toList()
        }.filter { it !in kept }.forEach { (publisherId, hash) ->
            db.delete("offline", "section_url = ? AND publisher_id = ? AND content_hash = ?", arrayOf(sectionUrl.toString(), publisherId, hash))
        }
    }

    /**
     * Drops articles no section keeps, and assets of articles that are gone.
     */
    suspend fun deleteOrphanedArticles() = io {
        // Example: article X marked by sections S1 and S2 survives S1 unmarking it and goes only
        // once S2 unmarks it too.
        db.execSQL("DELETE FROM articles WHERE NOT EXISTS (SELECT 1 FROM offline o WHERE o.publisher_id = articles.publisher_id AND o.content_hash = articles.content_hash)")
        // Runs after the article delete, so assets of articles removed in this same call go as
        // well.
        db.execSQL("DELETE FROM assets WHERE NOT EXISTS (SELECT 1 FROM articles a WHERE a.publisher_id = assets.publisher_id AND a.content_hash = assets.content_hash)")
    }

    suspend fun saveAsset(newspaper: NewsArticleIdentification, originalUrl: URL, mimeType: String, imageDimensions: IntSize?, data: ByteArray) = io {
        db.insertWithOnConflict("assets", null, ContentValues().apply {
            put("url", originalUrl.toString())
            put("url_without_query", withoutQuery(originalUrl))
            put("publisher_id", newspaper.publisherId)
            put("content_hash", newspaper.hash)
            put("mime_type", mimeType)
            // Pixel count ranks the image variants. Example: 1080×1920 gives 2,073,600. Without
            // dimensions it is 0, so such assets sort last in largestImageIgnoringQueryParameters.
            put("pixels", imageDimensions?.let { it.width.toLong() * it.height } ?: 0L)
            put("data", data)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        Unit
    }

    suspend fun asset(url: URL): CachedAsset? = io {
        db.rawQuery("SELECT data FROM assets WHERE url = ?", arrayOf(url.toString())).use { cursor ->
            if (cursor.moveToFirst()) CachedAsset(cursor.getBlob(0)) else null
        }
    }

    suspend fun existingImage(url: URL): CachedAsset? = asset(url)

    /**
     * The biggest cached image of the same address, whatever its query (size parameters).
     */
    suspend fun largestImageIgnoringQueryParameters(url: URL): CachedAsset? = io {
        // Example: with img?w=400 and img?w=1200 cached, asking for img?w=800 returns the 1200
        // variant if it has more pixels.
        db.rawQuery("SELECT data FROM assets WHERE url_without_query = ? ORDER BY pixels DESC LIMIT 1", arrayOf(withoutQuery(url))).use { cursor ->
            if (cursor.moveToFirst()) CachedAsset(cursor.getBlob(0)) else null
        }
    }

    /**
     * Null until the database file exists; only the main file's length is counted.
     */
    val fileSize: Long?
        get() = database.file.takeIf { it.isFile }?.length()

    suspend fun deleteAll() = io {
        db.delete("offline", null, null)
        db.delete("articles", null, null)
        db.delete("assets", null, null)
        Unit
    }

    suspend fun vacuum() = io { db.execSQL("VACUUM") }

    private fun withoutQuery(url: URL): String = url.toString().substringBefore('?')

    /**
     * The lock is the NewsCache instance, so queries from different coroutines never overlap;
     * block cannot suspend, so the lock is never held across a suspension.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(CoroutineContexts.fs) { synchronized(this@NewsCache) { block() } }
}

/**
 * The largest screen dimension both ways, for the size images are cached at.
 */
fun Context.maxScreenSizeForNewsCache(): IntSize {
    val metrics = resources.displayMetrics
    // Example: a 1080×2340 screen gives 2340×2340, so a cached image fits either orientation.
    val side = max(metrics.widthPixels, metrics.heightPixels)
    return IntSize(side, side)
}

/**
 * Compacts the news cache database, at most once a week.
 */
fun vacuumNewsCache(preferences: SharedPreferences) {
    val now = System.currentTimeMillis()
    // With no stored time the default 0 lets the first call run the vacuum.
    if (now - preferences.getLong(LAST_VACUUM_KEY, 0L) < WEEK_MILLIS) {
        return
    }
    // Returns before the time is stored, so a later call tries again once a cache exists.
    val cache = Provider.newsCache.get() ?: return
    // The time is stored before the vacuum runs, so the next try waits a week whatever the
    // vacuum's outcome.
    preferences.edit().putLong(LAST_VACUUM_KEY, now).apply()
    launchWithOuterScope(Scopes.main) { cache.vacuum() }
}

private const val LAST_VACUUM_KEY = "news_cache_last_vacuum"
/**
 * 604,800,000 milliseconds.
 */
private const val WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000

/**
 * Reports the news cache size after each change of the caching status.
 */
class SettingsNewsCacheAnalytics(
    private val sizeProvider: () -> Long,
    private val eventWriter: EventWriter,
    private val scope: CoroutineScope,
) {
    fun listenTo(status: Flow<SettingsNewsCache.CachingStatus>) {
        // Repeated equal statuses are dropped, so the size is written once for each change into
        // Inactive.
        status.distinctUntilChanged()
            .onEach { cachingStatus ->
                if (cachingStatus == SettingsNewsCache.CachingStatus.Inactive) {
                    eventWriter.write(Event.create("News cache size").withAttribute("size", sizeProvider()))
                }
            }
            .launchIn(scope)
    }
}
