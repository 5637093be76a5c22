/*
 * A handle for one manifest fetch: it gathers the cancelables of the downloads behind it so that
 * one cancel stops them all.
 */
package fi.selbenix.common.richiefetch.download

import fi.selbenix.common.interfaces.Cancelable

/** One fetch of a manifest and its files; its delegate hears how it goes. */
class Download internal constructor(val manifestUrl: String) : Cancelable {
    interface DownloadDelegate {
        fun onDownloadSuccess(download: Download)
        fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String)
        fun onDownloadFail(download: Download, exception: Exception?)
        fun onDownloadProgress(download: Download, bytesDownloaded: Long, totalBytes: Long)
    }

    /**
     * Fetch adds to it while synchronized on the list itself.
     */
    internal val cancelables = mutableListOf<Cancelable>()

    @Volatile
    var isCanceled = false
        private set

    override fun cancel() {
        isCanceled = true
        // Cancels a copy taken under the lock, so each cancel runs without holding it.
        synchronized(cancelables) { cancelables.toList() }.forEach { it.cancel() }
    }
}
