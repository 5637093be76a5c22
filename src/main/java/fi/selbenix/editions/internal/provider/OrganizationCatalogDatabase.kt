/*
 * Manages one organization's SQLite catalog file, opening it lazily and closing it after use.
 * applyDiff first checks the diff's header line against the stored issues hash. It then runs every
 * line inside one transaction, so one failing statement rolls back the whole diff. metadata reads
 * key/value rows from the meta table, and it and applyDiff share the same open helper and metadata
 * reader.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.text.TextUtils
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.json.JSONObject

class OrganizationCatalogDatabase(
    val organization: String,
    val file: File
) {

    val path: String
        get() = file.absolutePath

    private var db: SQLiteDatabase? = null

    private fun close() {
        db?.close()
        db = null
    }

    /**
     * Does nothing when already open; a missing file or a failed open leaves db null, which later
     * calls treat as having no database.
     */
    private fun open() {
        if (db == null) {
            if (!file.exists()) {
                Log.verbose { "Database doesn't exist: $path" }
                return
            }
            db = try {
                SQLiteDatabase.openDatabase(path, null, 2)
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * issuesHash and generation are required to build this; previousIssuesHash may be absent.
     */
    data class MetaData(val issuesHash: String, val generation: String, val previousIssuesHash: String?)

    /**
     * A null header passes. Otherwise the header, minus its marker prefix, must be JSON whose
     * previous_issues_hash equals the stored issues_hash: previous hash "h1" against stored "h1"
     * passes, while "h2" fails. Missing metadata, unparseable JSON or a missing key, and a
     * mismatch each send an error report and yield false.
     */
    private fun validateDiffPreconditions(diffInfo: String?): Boolean =
        if (diffInfo != null) {
            val json = diffInfo.removePrefix("-- richie-sqlite-diff-merged: ")
            try {
                val jsonObject = JSONObject(json)
                val previousIssuesHash = jsonObject.getString("previous_issues_hash")

                metadataWithDatabaseOpen()
                    ?.let {
                        if (it.issuesHash == previousIssuesHash)
                            return true else {
                            RichieErrorReporting.sendErrorReport(
                                "Unable to apply diff",
                                "Catalog DB hash doesn't match",
                                mapOf("DIFF_INFO" to diffInfo)
                            )
                            return false
                        }
                    } ?: run {
                    RichieErrorReporting.sendErrorReport(
                        "Unable to apply diff",
                        "Can't read metadata from catalog DB",
                        mapOf("DIFF_INFO" to diffInfo)
                    )
                    return false
                }
            } catch (e: Exception) {
                RichieErrorReporting.sendErrorReport(
                    "Unable to apply diff",
                    "Catalog diff head can't be parsed",
                    mapOf("DIFF_INFO" to diffInfo)
                )
                false
            }
        } else {
            true
        }

    fun applyDiff(sql: String): Boolean {
        open()
        var result = true

        // An empty diff counts as success with nothing applied.
        if (TextUtils.isEmpty(sql)) {
            return true
        }

        // The first line is the header checked below; it starts with "--", so the loop skips it as
        // a comment.
        val diffRows = sql.split("\n")
        val diffHead = diffRows.firstOrNull()?.trim()
        if (!validateDiffPreconditions(diffHead)) {
            return false
        }

        // When db is null, no statement runs and result stays true.
        this.db?.run {
            beginTransaction()
            try {
                diffRows
                    .map { it.trim() }
                    .forEach {
                        // Prefixes are matched case-sensitively after trimming. Any other
                        // non-comment statement runs through rawQuery, and its cursor is stepped
                        // once and then closed.
                        when {
                            (it.startsWith("INSERT")) || (it.startsWith("UPDATE")) || (it.startsWith("DELETE")) -> {
                                execSQL(it)
                            }

                            it.trim().startsWith("--") || it.isBlank() -> {
                                // Skip comments or empty lines
                            }

                            else -> {
                                rawQuery(it, null).use { cursor -> cursor.moveToFirst() }
                            }
                        }
                    }
                // Reached only after every line ran; without this, endTransaction rolls all
                // changes back.
                setTransactionSuccessful()
            } catch (e: Exception) {
                Log.error("Error applying diff")
                RichieErrorReporting.sendErrorReport(
                    "Exception applying diff to DB",
                    "Catalog DB Diff",
                    mapOf("Exception message" to e.message, "Exception class name" to e.javaClass.name)
                )
                // The transaction was not marked successful, so endTransaction discards every
                // change from this diff.
                result = false
            } finally {
                endTransaction()
            }
        }

        close()
        return result

    }

    /**
     * Returns null when the file is missing or cannot be opened, and closes the database after
     * reading.
     */
    fun metadata(): MetaData? {
        open()
        return metadataWithDatabaseOpen().also { close() }
    }

    /**
     * Treats column 0 as the key and column 1 as the value, and ignores unknown keys. A duplicated
     * key keeps its last row. An error while iterating keeps the values read so far.
     */
    private fun metadataWithDatabaseOpen(): MetaData? {
        if (db == null) return null

        var issuesHash: String? = null
        var generation: String? = null
        var previousIssuesHash: String? = null
        val cursor: Cursor = try {
            db?.rawQuery("SELECT * FROM meta", null) ?: return null
        } catch (e: Exception) {
            Log.error("Getting metadata from $organization: ${e.localizedMessage}")
            return null
        }
        try {
            while (cursor.moveToNext()) {
                when (cursor.getString(0)) {
                    "issues_hash" -> issuesHash = cursor.getString(1)
                    "generation" -> generation = cursor.getString(1)
                    "previous_issues_hash" -> previousIssuesHash = cursor.getString(1)
                    else -> { }
                }
            }
        } catch (e: Exception) {
            Log.error("Getting metadata from ${organization}: ${e.localizedMessage}")
        } finally {
            cursor.close()
        }

        // Rows issues_hash=h and generation=g with no previous_issues_hash give MetaData(h, g,
        // null), while a missing generation gives null.
        if (!(issuesHash == null || generation == null)) {
            Log.info("Metadata for $organization is $issuesHash")
            return MetaData(issuesHash, generation, previousIssuesHash)
        }
        return null
    }
}
