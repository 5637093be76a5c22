package fi.selbenix.editions.internal.provider

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext

/**
 * One thread for every write to the catalog files, so downloads, diffs and reopening never
 * overlap.
 */
internal val fsWriteContext: CoroutineContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

/**
 * True only when every organization's attached database has an issues_ext table, so that all
 * parts of the union have the same columns.
 */
internal fun checkIssuesExtTableExists(database: SQLiteDatabase, organizations: List<String>): Boolean =
    organizations.isNotEmpty() && organizations.all { organization ->
        try {
            database.rawQuery(
                "SELECT name FROM '${organization.replace("'", "''")}'.sqlite_master WHERE type = 'table' AND name = ?",
                arrayOf("issues_ext"),
            ).use { it.moveToFirst() }
        } catch (e: Exception) {
            false
        }
    }
