/*
 * Keeps downloaded cover images in one directory, one file per source URL, named by the SHA-256
 * hash of the URL string. fetchCoverImage returns the stored file at once if it exists. Otherwise
 * it reuses a pending download for the same URL, or queues a new download of a display-width
 * scaled version into a temp file. The temp file is moved into place only on a 2xx response.
 * Pending requests live in activeDownloads, keyed by URL string, so callers asking for the same
 * cover at the same time share one Single.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.AndroidVersionUtils
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.net.URL

/**
 * The cover directory is created in init when missing; if that fails it is only logged, and later
 * writes into it will fail.
 */
class CoverImageStore(
    context: Context,
    private val coverImageDirectory: File,
    private val downloadTempDirectory: File,
    private val downloadQueue: IUrlDownloadQueue
) {
    /**
     * Display width in pixels, read once at construction and sent as the target width of every
     * scaled cover request.
     */
    private val maxCoverWidth: Int
    /**
     * Entries are added after a download is queued and removed in onCompletion whatever the
     * outcome, so a failed URL can be fetched again later.
     */
    private val activeDownloads: MutableMap<String, Single<File>> = mutableMapOf()

    init {
        maxCoverWidth = AndroidVersionUtils.displaySize(context).width

        if (!coverImageDirectory.exists()) {
            if (!coverImageDirectory.mkdirs()) {
                Log.warn { "Could not create cover image dir: $coverImageDirectory" }
            }
        }
    }

    /**
     * Follows File.listFiles, so this is null when the directory cannot be listed.
     */
    fun allCoverImageFiles() =
        coverImageDirectory.listFiles()

    /**
     * The name comes from the original URL, not the scaled one, so lookups match the files
     * fetchCoverImage writes.
     */
    fun coverImageFile(url: URL) =
        File(coverImageDirectory, Helpers.sha256Hash(url.toString()))

    fun fetchCoverImage(url: URL): Single<File> {
        // Existence alone counts as downloaded, which is why downloads go to a temp file first.
        if (isCoverDownloaded(url)) {
            return Single.just(coverImageFile(url))
        }

        val urlString = url.toString()

        activeDownloads[urlString]?.let { existingDownload ->
            return existingDownload
        }

        // Cover art is scaled to the display width
        val smallUrl = URL(ScaledImageUrlProvider.scaledImageUrl(urlString, maxCoverWidth, 0, displayScale = 1))

        val destination = coverImageFile(url)
        // A temp file is used while downloading so if we don't actually succeed for some reason
        // we don't accidentally keep a broken cover art that won't be cleared by isCoverDownloaded
        // the next time
        val tempFile = File(downloadTempDirectory, "${destination.name}.coverdownload")
        // The scaled URL is what gets downloaded, but the result is stored under the original
        // URL's hash.
        val download = downloadQueue.urlDownloadFactory.downloadToFile(smallUrl, tempFile)
        val subject = SingleSubject.create<File>()

        download.setListener(object : URLDownload.Listener() {
            private fun onError(subject: SingleSubject<File>, exception: Exception?, file: File) {
                subject.onError(exception ?: Exception("Download failed: $file"))
            }

            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                activeDownloads.remove(urlString)
                if (success) {
                    // TODO: Validate image
                    val statusCode = download.httpStatusCode
                    // Integer division groups status codes, e.g. 204 / 100 = 2 is accepted while
                    // 304 / 100 = 3 goes to the error path.
                    val statusCodeHundreds = statusCode / 100
                    if (statusCodeHundreds == 2) {
                        // File.renameTo is platform dependent and may fail when the target exists,
                        // so any old file is removed first.
                        if (destination.exists() && !destination.delete()) {
                            Log.warn { "Could not delete existing destination file: $destination" }
                        }
                        if (!tempFile.renameTo(destination)) {
                            val errorMsg = "Could not move downloaded file ($tempFile) to destination file: $destination"
                            Log.warn { errorMsg }
                            subject.onError(Exception(errorMsg))
                        }
                        subject.onSuccess(destination)
                    } else {
                        onError(subject, exception, destination)
                    }
                } else {
                    onError(subject, exception, destination)
                }
            }
        })
        downloadQueue.queueDownload(download)
        // Registered so that calls made before completion return this same subject from the
        // activeDownloads lookup.
        activeDownloads[urlString] = subject
        return subject
    }

    fun isCoverDownloaded(url: URL) =
        coverImageFile(url).exists()

    // Cover image file in the older format, named by the GUID
    fun legacyCoverImageFile(guid: Guid) =
        File(coverImageDirectory, guid.toString())
}
