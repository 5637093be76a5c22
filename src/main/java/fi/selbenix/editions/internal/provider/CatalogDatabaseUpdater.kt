package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URLEncoder

/**
 * Brings each organization's catalog file up to date. When a catalog is on disk, its issues_hash
 * goes with the request; the server then answers with a SQL diff from that state (see
 * OrganizationCatalogDatabase.applyDiff) or, when it has none, with the whole SQLite file. An
 * empty answer means no change. A diff that does not apply is replaced by the whole file.
 */
internal class CatalogDatabaseUpdater(
    private val urls: Map<String, String>,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val catalogDatabase: CatalogDatabase,
) {
    /**
     * Returns true when any catalog changed. The attached catalogs are closed before a file is
     * touched; the caller reopens them.
     */
    suspend fun update(): Boolean {
        var changed = false
        for ((organization, url) in urls) {
            val organizationDatabase = catalogDatabase.getOrganizationDatabase(organization) ?: continue
            val issuesHash = if (organizationDatabase.file.exists()) organizationDatabase.metadata()?.issuesHash else null
            val requestUrl = issuesHash?.let { "$url?issues_hash=${URLEncoder.encode(it, "UTF-8")}" } ?: url
            val body = fetch(requestUrl) ?: continue
            if (body.isEmpty()) {
                continue
            }
            closeCatalog()
            changed = if (isSQLiteFile(body)) {
                replace(organizationDatabase.file, body)
            } else if (organizationDatabase.applyDiff(String(body, Charsets.UTF_8))) {
                true
            } else {
                Log.warn { "Catalog diff for $organization did not apply, downloading the whole catalog" }
                fetch(url)?.takeIf { isSQLiteFile(it) }?.let { replace(organizationDatabase.file, it) } ?: false
            } || changed
        }
        return changed
    }

    private suspend fun fetch(url: String): ByteArray? =
        try {
            val response = urlAsyncFactory.makeMemory(url)
            if (response.statusCode / 100 == 2) response.bytes else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.warn(e)
            null
        }

    private suspend fun closeCatalog() = withContext(Dispatchers.Main) { catalogDatabase.close() }

    private fun replace(file: File, bytes: ByteArray): Boolean {
        val temporary = File(file.parentFile, file.name + ".download")
        temporary.writeBytes(bytes)
        return temporary.renameTo(file)
    }

    private fun isSQLiteFile(bytes: ByteArray): Boolean =
        bytes.size >= SQLITE_HEADER.size && SQLITE_HEADER.indices.all { bytes[it] == SQLITE_HEADER[it] }

    private companion object {
        val SQLITE_HEADER = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)
    }
}
