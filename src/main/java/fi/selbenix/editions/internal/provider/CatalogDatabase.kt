/*
 * Merges one SQLite catalog file per organization into a single in-memory connection, attaching
 * each file under its organization's name. It then builds SQL over a UNION of every organization's
 * issues table, left-joined to issues_ext when that table exists, to serve edition pages, single
 * editions, monthly counts and product lists. open() must succeed before any query returns data;
 * before that, or after close(), queries return empty paginators, empty collections or null.
 * Paginators made here are kept so close() can invalidate them before the connection goes away.
 * Paginated queries must run on the main thread; counts, single lookups and product listing must
 * run off it.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.database.sqlite.SQLiteDatabaseCorruptException
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.Paginator
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.io.use
import kotlin.text.trimIndent

/**
 * The mutex is not locked here; it is handed to every PaginatorImpl this class creates.
 */
internal class CatalogDatabase(
    private val organizations: List<String>,
    private val databasePath: String,
    private val mutex: Mutex
) {
    /**
     * Null means closed or never opened, and every query method checks it first.
     */
    private var database: SQLiteDatabase? = null
    /**
     * Grows with every paginator-returning call and is emptied only in close().
     */
    private val paginators = mutableListOf<PaginatorImpl>()
    /**
     * Fixed to GMT so formatted bounds do not shift with the device time zone. SQLite's datetime()
     * normalizes both sides before comparing. XXX writes the offset as "Z" or "+hh:mm", which
     * datetime() reads; ZZZZZ gives "+0000" on a JVM, which it reads as NULL (no edition matched).
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        Locale.ROOT
    ).apply { timeZone = TimeZone.getTimeZone("GMT") }

    /**
     * Keyed by organization, and the key doubles as the attached schema name used in the SQL. Each
     * file is "<org>.sqlite3" under databasePath; associateWith keeps the organizations order.
     */
    private val databases: Map<String, OrganizationCatalogDatabase> =
        organizations.associateWith {
            val file = File(databasePath, "$it.sqlite3")
            OrganizationCatalogDatabase(it, file)
        }

    /**
     * Decides whether the issues_ext columns and join are added to every query string built after
     * open().
     */
    private var issuesExtTableExists = false

    fun open() {
        Assertions.assertMainThread()

        // A second open() while already open does nothing.
        if (database != null) {
            // Already open
            return
        }

        RichieErrorReporting.addBreadcrumb(
            "Opening database with org(s): ${organizations.joinToString(", ")} (${Integer.toHexString(hashCode())})"
        )
        // An in-memory main database, so each catalog table is reached through its attached schema
        // as '<org>'.issues.
        val database = SQLiteDatabase.openOrCreateDatabase(":memory:", null)
        var deletedDatabases = false

        for ((organization, organizationDatabase) in databases) {
            // A missing file is skipped rather than created, so it is not attached.
            if (!organizationDatabase.file.exists()) {
                Log.verbose { "Database doesn't exist, can't attach: ${organizationDatabase.path}" }
                continue
            }
            try {
                database.execSQL(
                    "ATTACH DATABASE '${organizationDatabase.path}' AS '$organization';"
                )
            } catch (e: SQLiteDatabaseCorruptException) {
                RichieErrorReporting.addBreadcrumb("Database ${organizationDatabase.path} is corrupt")
                Log.warn { "Deleting databases" }
                for (orgDatabase in databases.values) {
                    orgDatabase.file.delete()
                }
                deletedDatabases = true
                break
            } catch (e: Exception) {
                RichieErrorReporting.addBreadcrumb(
                    "Attaching database ${organizationDatabase.path} failed with exception: " +
                            "${e.javaClass.name} '${e.message}' (${Integer.toHexString(hashCode())})"
                )
            }

        }
        // The connection is closed before throwing. The field stays null, so later queries behave
        // as if closed.
        if (deletedDatabases) {
            database.close()
            throw IllegalStateException("Database corrupt and deleted")
        }
        database.execSQL("PRAGMA foreign_keys = ON")
        this.database = database
        // Runs on the finished connection. The result fixes the column lists and join for all
        // later queries.
        issuesExtTableExists = checkIssuesExtTableExists(database, organizations)
    }

    fun close() {
        Assertions.assertMainThread()

        // Paginators are invalidated before the connection closes, so none is left holding it.
        for (paginator in paginators) {
            paginator.invalidate()
        }
        paginators.clear()

        RichieErrorReporting.addBreadcrumb(
            "Closing database with org(s): ${organizations.joinToString(", ")} " +
                    "(${Integer.toHexString(hashCode())})"
        )
        database?.close()
        database = null
    }

    /**
     * The filters are joined with AND, while the product tags are OR'd among themselves. For
     * example, tags (x,a) and (y,b) give "((product_tag = 'a' AND org_tag = 'x') OR (product_tag =
     * 'b' AND org_tag = 'y'))".
     */
    fun editions(
        productTags: List<ProductTag>?,
        after: Date?,
        before: Date?,
        size: Int?
    ): Paginator {
        Assertions.assertMainThread()

        val database = database ?: return EmptyPaginator()

        var query = allIssuesQuery()
        var where: MutableList<String> = mutableListOf()

        if (productTags != null) {
            // Single quotes are doubled for SQL string literals, so O'Neil becomes 'O''Neil'.
            val subStatement = productTags.map {
                "(product_tag = '${it.product.replace("'", "''")}' AND org_tag = '${it.organization.replace("'", "''")}')"
            }.joinToString(" OR ")
            where += "($subStatement)"
        }
        // The after bound is inclusive and the before bound is exclusive. Both are GMT strings
        // ending in "Z", such as "...T00:00:00Z", normalized by datetime() on both sides.
        if (after != null) {
            where += "datetime(published_at) >= datetime('${dateFormat.format(after)}')"
        }
        if (before != null) {
            where += "datetime(published_at) < datetime('${dateFormat.format(before)}')"
        }

        if (where.isNotEmpty()) {
            // The UNION is wrapped as a subquery so the WHERE filters the combined rows, not just
            // the last SELECT of the union.
            query = "SELECT ${getColumnsForQuery()} FROM ($query)  WHERE ${where.joinToString(" AND ")}"
        }

        // Newest editions come first.
        query += " ORDER BY published_at DESC"

        // A null size becomes a page size of 0.
        val paginator = PaginatorImpl(
            pageSize = size ?: 0,
            query = query,
            db = database,
            mutex = mutex,
            readEdition = EditionDatabaseReader(dateFormat, issuesExtTableExists)::readEdition
        )
        paginators += paginator
        return paginator
    }

    /**
     * Returns year to month to count, keyed by strftime strings such as "2021" and "03". Only the
     * tag filter applies here.
     */
    fun editionCounts(productTags: List<ProductTag>?): Map<String, Map<String, Int>> {
        Assertions.assertNotMainThread()

        val database = database ?: return emptyMap()
        var whereClause = ""
        if (productTags != null) {
            val subStatement = productTags.map {
                "(${IssueColumn.PRODUCT_TAG.dbName} = '${it.product.replace("'", "''")}' " +
                        "AND ${IssueColumn.ORGANIZATION_TAG.dbName} = '${it.organization.replace("'", "''")}')"
            }.joinToString(" OR ")
            // A single OR group needs no extra parentheses because it is the only condition.
            whereClause = "WHERE $subStatement"
        }

        val column = IssueColumn.PUBLISHED_AT

        // Query by year and month of the published date
        val query = """
            SELECT 
                strftime('%Y', ${column.dbName}) AS year,
                strftime('%m', ${column.dbName}) AS month,
                COUNT(*) AS count
            FROM (${allIssuesQuery()})
            $whereClause
            GROUP BY year, month
            ORDER BY year, month;
        """.trimIndent()

        try {
            val cursor = database.rawQuery(query, null)
            val editionCounts = mutableMapOf<String, MutableMap<String, Int>>()

            // use closes the cursor even if reading a row throws.
            cursor.use { c ->
                while (c.moveToNext()) {
                    val year = c.getString(0)
                    val month = c.getString(1)
                    val count = c.getInt(2)
                    // getOrPut creates a year's map on its first month. Because of ORDER BY, the
                    // linked maps keep chronological order.
                    editionCounts.getOrPut(year) { mutableMapOf() }[month] = count
                }
            }

            return editionCounts
        } catch (e: Throwable) {
            Log.warn(e)
        }
        return emptyMap()
    }

    /**
     * The threshold is passed straight through as the paginator's page size.
     */
    fun allEditions(reloadThreshold: Int = 0): Paginator {
        Assertions.assertMainThread()

        val database = database ?: return EmptyPaginator()

        val query = allIssuesQuery() + " ORDER BY published_at DESC"

        val paginator = PaginatorImpl(
            pageSize = reloadThreshold,
            query = query,
            db = database,
            mutex = mutex,
            readEdition = EditionDatabaseReader(dateFormat, issuesExtTableExists)::readEdition
        )
        paginators += paginator
        return paginator
    }

    fun edition(id: UUID): Edition? {
        Assertions.assertNotMainThread()

        val database = database ?: return null
        var cursor: Cursor? = null
        var edition: Edition? = null

        // The UUID is lowercased before comparison, so only stored values in lowercase can match.
        val query = "SELECT ${getColumnsForQuery()} FROM (${allIssuesQuery()}) WHERE uuid = '${id.toString().lowercase()}'"

        try {
            cursor = database.rawQuery(query, null)
            // Only the first matching row is read. A parse failure is logged and leaves the result
            // null.
            if (cursor.moveToNext()) {
                try {
                    val editionReader = EditionDatabaseReader(dateFormat, issuesExtTableExists)
                    edition = editionReader.readEdition(cursor)
                } catch (error: Exception) {
                    Log.error("Error parsing Edition: " + error.localizedMessage)
                }
            }
        } catch (error: Exception) {
            Log.error("Error getting Edition: " + error.localizedMessage)
        }
        // Closed after both the success and the failure path, and skipped if rawQuery threw before
        // assigning.
        cursor?.close()

        return edition
    }

    fun editions(title: String, productTag: ProductTag, size: Int?): Paginator {
        Assertions.assertMainThread()

        val database = database ?: return EmptyPaginator()

        // Needs an exact match on title, organization tag and product tag together.
        val query = """
            SELECT ${getColumnsForQuery()}
            FROM (${allIssuesQuery()})
            WHERE name = '${title.replace("'", "''")}'
              AND org_tag = '${productTag.organization.replace("'", "''")}'
              AND product_tag = '${productTag.product.replace("'", "''")}'
            ORDER BY published_at DESC
        """.trimIndent()

        val paginator = PaginatorImpl(
            pageSize = size ?: 0,
            query = query,
            db = database,
            mutex = mutex,
            readEdition = EditionDatabaseReader(dateFormat, issuesExtTableExists)::readEdition
        )
        paginators += paginator

        return paginator
    }

    fun products(): List<EditionsProduct> {
        Assertions.assertNotMainThread()

        val database = database ?: return emptyList()

        // UNION drops duplicate rows across organizations. Only issues is read, never issues_ext.
        val query = organizations.joinToString(separator = " UNION ") { organization ->
            "SELECT DISTINCT product_tag, product_name, org_tag FROM '$organization'.issues"
        }

        val cursor = database.rawQuery(query, null)
        val productTagColumn = cursor.getColumnIndex("product_tag")
        val productNameColumn = cursor.getColumnIndex("product_name")
        val organizationTagColumn = cursor.getColumnIndex("org_tag")
        val result = mutableListOf<EditionsProduct>()

        while (cursor.moveToNext()) {
            try {
                val productTag = cursor.getString(productTagColumn)
                val productName = cursor.getString(productNameColumn)
                val organizationTag = cursor.getString(organizationTagColumn)

                // The id is "org/product" when the tags differ, such as org "x" with product "y"
                // giving "x/y". When both tags are "x", the id is plain "x".
                if (productTag != organizationTag) {
                    val productId = "$organizationTag/$productTag"
                    val product = EditionsProduct(productId, productName)
                    result += product
                } else {
                    result += EditionsProduct(productTag, productName)
                }
            } catch (error: Exception) {
                Log.error("Error parsing product")
            }
        }

        // An exception from rawQuery or getColumnIndex propagates, since only the per-row reads
        // are caught.
        cursor.close()

        return result
    }

    /**
     * Returns the configured entry whether or not its file was attached in open().
     */
    fun getOrganizationDatabase(organization: String): OrganizationCatalogDatabase? {
        Assertions.assertNotMainThread()
        return databases[organization]
    }

    private fun allIssuesInOrgQuery(organization: String): String {
        var query = """
            SELECT ${getColumnsForInnerQuery()}
            FROM '$organization'.issues            
            """.trimIndent()
        // Rows are matched on uuid. Issues without an extension row still appear, with null
        // extension columns.
        if (issuesExtTableExists) {
            query += """
                LEFT JOIN '$organization'.issues_ext ON '$organization'.issues.uuid = '$organization'.issues_ext.uuid
                """.trimIndent()
        }
        return query
    }

    /**
     * Produces one SELECT per configured organization, joined with UNION.
     */
    private fun allIssuesQuery(): String {
        return organizations.joinToString(" UNION ") { organization ->
            allIssuesInOrgQuery(organization)
        }
    }

    // Column list used inside each per-organization subquery
    private fun getColumnsForInnerQuery(): String {
        // Base columns come first, then extension columns. getColumnsForQuery keeps this same
        // order when re-selecting from the union.
        val columns = IssueColumn.orderedCases.map { it.innerQueryName }.toMutableList()

        if (issuesExtTableExists) {
            columns += IssueExtColumn.orderedCases.map { it.innerQueryName }
        }

        return columns.joinToString(",")
    }

    /**
     * Uses dbName to re-select the same columns from outside the per-organization subqueries.
     */
    private fun getColumnsForQuery(): String {
        val columns = IssueColumn.orderedCases.map { it.dbName }.toMutableList()

        if (issuesExtTableExists) {
            columns += IssueExtColumn.orderedCases.map { it.dbName }
        }

        return columns.joinToString(",")
    }
}
