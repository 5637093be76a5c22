/*
 * Serves the rows of one SQL query as pages of editions from a cursor that is opened on first use.
 * Each next call launches on the main scope and takes the shared mutex. It runs the query once on
 * the fs context, then reads up to pageSize rows through readEdition and passes the resulting Page
 * to the callback. After invalidate, every later call reports InvalidPaginatorException. A failed
 * query instead yields one empty page with hasNext false.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.InvalidPaginatorException
import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator
import android.database.sqlite.SQLiteDatabase

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * A pageSize of 0 means no limit, so all remaining rows come back in a single page.
 */
class PaginatorImpl(
    val pageSize: Int = 0,
    val query: String,
    val db: SQLiteDatabase,
    val mutex: Mutex,
    val readEdition: (cursor: Cursor) -> Edition?,
) : Paginator {

    private var cursor: Cursor? = null
    private var isValid = true
    private var queryFailure = false

    /**
     * The isValid flag is checked before any query, so once this runs, next never touches the
     * cursor again.
     */
    fun invalidate() {
        isValid = false
        cursor?.close()
    }

    private suspend fun executeQueryIfNeeded() {
        withContext(CoroutineContexts.fs) {
            try {
                // On success the cursor is non-null, and on failure queryFailure is set, so the
                // query is attempted at most once.
                cursor = db.rawQuery(query, null)
            } catch (e: Exception) {
                queryFailure = true
            }
        }
    }

    override fun next(callback: (result: Result<Page>) -> Unit) {
        Scopes.main.launch {
            // Holding the mutex means only one call at a time moves the cursor and reads the
            // flags.
            mutex.withLock {
                if (!isValid) {
                    callback(Result.failure(InvalidPaginatorException()))
                } else {
                    if (cursor == null && !queryFailure) {
                        executeQueryIfNeeded()
                    }
                    callback(nextEditions())
                }
            }
        }
    }

    private suspend fun nextEditions(): Result<Page> = withContext(CoroutineContexts.fs) {
        if (queryFailure) {
            // On query failure we return 0 items and signal that there aren't more pages
            return@withContext Result.success(Page(
                hasNext = false,
                editions = emptyList(),
            ))
        }

        val cursor = this@PaginatorImpl.cursor ?: run {
            return@withContext Result.failure(InvalidPaginatorException())
        }

        try {
            val editions = mutableListOf<Edition>()
            var numEntires = 0
            // Rows where readEdition returns null or throws are skipped and don't count toward
            // pageSize. For example, pageSize 2 over rows [a, null, b] reads all three and returns
            // [a, b].
            while ((numEntires < pageSize || pageSize == 0) && cursor.moveToNext()) {
                try {
                    val edition = readEdition(cursor)
                    if (edition != null) {
                        editions.add(edition)
                        numEntires++
                    }
                } catch (e: Exception) {
                    Log.error("Error parsing Edition: ${e.localizedMessage}")
                }
            }

            // If a page fills exactly on the last row, hasMore is still true, and the following
            // call returns an empty page with hasNext false.
            val hasMore = !cursor.isAfterLast
            if (!hasMore) {
                // When no more results, close automatically for more immediate cleanup.
                cursor.close()
            }
            return@withContext Result.success(Page(hasMore, editions = editions))
        } catch (e: Exception) {
            return@withContext Result.failure(InvalidPaginatorException())
        }
    }
}
