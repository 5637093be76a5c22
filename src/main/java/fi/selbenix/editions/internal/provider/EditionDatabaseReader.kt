/*
 * Maps one catalog cursor row to an Edition. Columns are read by name, so a missing or NULL column
 * falls back to null, an empty string or 0. Dates are tried first in the given format and then as
 * ISO 8601.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Builds an Edition from one row of the catalog query. Rows without an id, name or date give null.
 */
internal class EditionDatabaseReader(
    private val dateFormat: SimpleDateFormat,
    private val issuesExtTableExists: Boolean,
) {
    /**
     * Fallback for ISO 8601 timestamps with a zone offset. Locale.ROOT keeps parsing independent
     * of the device language.
     */
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    fun readEdition(cursor: Cursor): Edition? {
        // UUID.fromString throws IllegalArgumentException on a malformed id; that exception is not
        // caught here.
        val id = cursor.string(IssueColumn.UUID.dbName)?.let { UUID.fromString(it) } ?: return null
        val title = cursor.string(IssueColumn.NAME.dbName) ?: return null
        val date = parseDate(cursor.string(IssueColumn.PUBLISHED_AT.dbName)) ?: return null
        return Edition(
            id = id,
            title = title,
            productTag = cursor.string(IssueColumn.PRODUCT_TAG.dbName).orEmpty(),
            productName = cursor.string(IssueColumn.PRODUCT_NAME.dbName).orEmpty(),
            organizationTag = cursor.string(IssueColumn.ORGANIZATION_TAG.dbName).orEmpty(),
            date = date,
            packageVersion = cursor.int(IssueColumn.PACKAGE_VERSION.dbName),
            metadataVersion = cursor.int(IssueColumn.METADATA_VERSION.dbName),
            isFree = cursor.int(IssueColumn.IS_AVAILABLE_FREE.dbName) != 0,
            coverSize = IntSize(cursor.int(IssueColumn.COVER_WIDTH.dbName), cursor.int(IssueColumn.COVER_HEIGHT.dbName)),
            description = if (issuesExtTableExists) cursor.string(IssueExtColumn.DESCRIPTION.dbName) else null,
            featuredUntil = if (issuesExtTableExists) parseDate(cursor.string(IssueExtColumn.FEATURED_UNTIL.dbName)) else null,
            coverUrl = cursor.string(IssueColumn.COVER_URL.dbName)?.let { URL(it) },
        )
    }

    private fun parseDate(text: String?): Date? {
        text ?: return null
        return try {
            // Only a ParseException falls through to the ISO format. Text that neither format
            // accepts gives null.
            dateFormat.parse(text)
        } catch (e: ParseException) {
            try {
                isoFormat.parse(text)
            } catch (e: ParseException) {
                null
            }
        }
    }

    /**
     * getColumnIndex gives -1 for a column the cursor lacks, so an absent column and a NULL value
     * both read as null.
     */
    private fun Cursor.string(column: String): String? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getString(it) }

    /**
     * Absent or NULL integer columns read as 0; for example, a missing cover_width gives a cover
     * size 0 wide.
     */
    private fun Cursor.int(column: String): Int =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getInt(it) } ?: 0
}
