/*
 * startDownloadingManifest reports success at once for a complete set on disk, or downloads the
 * manifest into memory and hands its parsed entries to fetchFiles on the file-system executor.
 * fetchFiles queues one file download per entry, moves each finished file onto its target and
 * counts the rest down; the first failure cancels the whole Download. Every queued URLDownload
 * joins the Download's cancelables.
 */
package fi.selbenix.common.richiefetch

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.richiefetch.download.Download
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Fetches a set of files described by a manifest into a directory.
 *
 * The manifest is JSON: `{"files": [{"path": "paywall.html", "url": "paywall.html", "size": 1234}]}`;
 * `path` is where the file goes under the assets directory, `url` is absolute or relative to the
 * manifest's URL, `size` (bytes, optional) feeds the progress. Files are fetched into tempDir and
 * moved into place; the manifest is written to its path only once every file is in place, so a
 * manifest on disk marks a complete set and is not fetched again.
 */
class Fetch(
    @Suppress("unused") private val baseDir: File,
    private val tempDir: File,
    private val networking: AppdataNetworking,
) {
    /**
     * One manifest entry, its URL already resolved against the manifest's URL; size is 0 when the
     * manifest gives none.
     */
    private class Entry(val path: String, val url: URL, val size: Long)

    fun startDownloadingManifest(
        manifestUrl: String,
        manifestPath: String,
        assetsDirPath: String,
        delegate: Download.DownloadDelegate,
    ): Download {
        val download = Download(manifestUrl)
        val manifestFile = File(manifestPath)
        val assetsDir = File(assetsDirPath)

        /**
         * A stored manifest is reused only when it parses and every listed file still exists; a
         * corrupt one becomes null and is downloaded again.
         */
        val stored = manifestFile.takeIf { it.exists() }?.let { Helpers.loadBytesFromDisk(it) }
        if (stored != null) {
            val entries = runCatching { parse(URL(manifestUrl), stored) }.getOrNull()
            if (entries != null && entries.all { target(assetsDir, it.path)?.exists() == true }) {
                // Success is reported on the file-system executor, not inside this call.
                ExecutorPool.fsExecutor.execute { delegate.onDownloadSuccess(download) }
                return download
            }
        }

        val manifestDownload = networking.downloadToMemory(URL(manifestUrl))
        manifestDownload.setListener(object : URLDownload.Listener() {
            override fun onCompletion(finished: URLDownload, completed: Boolean, error: Exception?) {
                val bytes = finished.downloadedBytes
                // Anything but a completed download with bytes and a 2xx status fails; for example
                // status 304 gives 304 / 100 = 3.
                if (!completed || finished.httpStatusCode / 100 != 2 || bytes == null) {
                    delegate.onDownloadFail(download, error ?: IOException("Manifest: HTTP ${finished.httpStatusCode}"))
                    return
                }
                ExecutorPool.fsExecutor.execute {
                    try {
                        // finish saves the manifest only after every file is in place; if saving
                        // fails, succeed reports failure instead of success.
                        fetchFiles(download, parse(URL(manifestUrl), bytes), assetsDir, delegate) {
                            if (!Helpers.saveBytesToDisk(manifestFile, bytes)) {
                                throw IOException("Could not write manifest $manifestFile")
                            }
                        }
                    } catch (e: Exception) {
                        // Bad JSON, a malformed URL, a path outside the assets directory or a temp
                        // directory that can't be made ends here.
                        delegate.onDownloadFail(download, e)
                    }
                }
            }
        })
        synchronized(download.cancelables) { download.cancelables.add(manifestDownload) }
        networking.queueDownload(manifestDownload)
        return download
    }

    private fun parse(manifestUrl: URL, bytes: ByteArray): List<Entry> {
        val files = JSONObject(String(bytes, Charsets.UTF_8)).getJSONArray("files")
        return (0 until files.length()).map { index ->
            val file = files.getJSONObject(index)
            // URL(context, spec) resolves relative URLs: a manifest at .../a/manifest.json with
            // url x.html gives .../a/x.html; path and url are required.
            Entry(file.getString("path"), URL(manifestUrl, file.getString("url")), file.optLong("size", 0L))
        }
    }

    /** The file's place under the assets directory; null for a path that leads out of it. */
    private fun target(assetsDir: File, path: String): File? {
        val file = File(assetsDir, path)
        // Canonical paths undo .. and symlinks; the trailing separator refuses the assets
        // directory itself and siblings, so with assets at /d/assets a file in /d/assets2 gives
        // null.
        return file.takeIf { it.canonicalPath.startsWith(assetsDir.canonicalPath + File.separator) }
    }

    /** Fetches every file; when all are in place, finish runs and the delegate hears success. */
    private fun fetchFiles(
        download: Download,
        entries: List<Entry>,
        assetsDir: File,
        delegate: Download.DownloadDelegate,
        finish: () -> Unit,
    ) {
        if (!tempDir.isDirectory && !tempDir.mkdirs()) throw IOException("Could not create $tempDir")
        // Every destination is checked before any download is queued, so one bad path fails the
        // fetch with nothing fetched.
        val destinations = entries.map { target(assetsDir, it.path) ?: throw IOException("Bad path in manifest: ${it.path}") }
        val remaining = AtomicInteger(entries.size)
        val failed = AtomicBoolean(false)
        val received = AtomicLong(0)
        val total = entries.sumOf { it.size }

        fun succeed() {
            try {
                finish()
                delegate.onDownloadSuccess(download)
            } catch (e: Exception) {
                delegate.onDownloadFail(download, e)
            }
        }

        // With no entries no download would ever call back, so success is reported here.
        if (entries.isEmpty()) {
            succeed()
            return
        }
        entries.forEachIndexed { index, entry ->
            val destination = destinations[index]
            val fileDownload = networking.downloadToFile(entry.url, File(tempDir, UUID.randomUUID().toString()))
            fileDownload.setCanTryResume(false)
            synchronized(download.cancelables) { download.cancelables.add(fileDownload) }
            fileDownload.setListener(object : URLDownload.Listener() {
                override fun onCompletion(finished: URLDownload, completed: Boolean, error: Exception?) {
                    val temp = finished.destinationFile
                    // Done only if the download completed with a 2xx status, the parent directory
                    // exists or is made, any old file is deleted and the rename works; && stops at
                    // the first false.
                    val ok = completed && finished.httpStatusCode / 100 == 2 && temp != null &&
                        (destination.parentFile?.let { it.isDirectory || it.mkdirs() } ?: false) &&
                        (!destination.exists() || destination.delete()) && temp.renameTo(destination)
                    if (!ok) {
                        temp?.delete()
                        // Only the first failure cancels the others and tells the delegate; later
                        // failures just remove their temp files.
                        if (failed.compareAndSet(false, true)) {
                            download.cancel()
                            Log.warn("Fetching ${finished.URL} failed: HTTP ${finished.httpStatusCode} $error")
                            delegate.onDownloadFail(download, error ?: IOException("HTTP ${finished.httpStatusCode}"))
                        }
                        return
                    }
                    delegate.onFileDownloadedToRelativePath(download, entry.path)
                    // Progress adds each file's manifest size, not bytes received; with sizes 100
                    // and 300 it reports 100 or 300 first, then 400 of 400.
                    delegate.onDownloadProgress(download, received.addAndGet(entry.size), total)
                    // Only the last file to finish runs succeed, and not after a failure.
                    if (remaining.decrementAndGet() == 0 && !failed.get()) {
                        succeed()
                    }
                }
            })
            networking.queueDownload(fileDownload)
        }
    }
}
