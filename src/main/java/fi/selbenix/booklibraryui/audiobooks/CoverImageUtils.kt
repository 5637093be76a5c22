/*
 * Builds on CoverImageStore to resolve a cover for a table-of-contents entry, falling back to the
 * table-wide cover, and pairs the file with its pixel size. Sizes are read on the IO scheduler and
 * results are delivered on UiScheduler. removeUnusedCovers deletes every stored file whose name
 * matches no cover URL in the library metadata.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.graphics.BitmapFactory
import androidx.annotation.WorkerThread
import fi.selbenix.common.IntSize
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URL

/**
 * A file whose dimensions cannot be read becomes an error, so callers only ever receive covers
 * with a positive width and height.
 */
private fun CoverImageStore.coverImageFileWithSize(url: URL) =
    fetchCoverImage(url)
        .observeOn(Schedulers.io())
        .map {
            val size = it.imageSize()
            size ?: throw Exception("Invalid image size")
            CoverImageFile(it, size)
        }
        .observeOn(UiScheduler.scheduler)

fun CoverImageStore.imageFileFromToc(toc: Toc, tocEntry: TocEntry?): Single<CoverImageFile> {
    val entryUrl = tocEntry?.coverImageUrl
    val fallbackUrl = toc.coverImageUrl

    // The entry URL comes first and any error from it falls back to the TOC URL. With no entry URL
    // the TOC URL is used directly, and with neither the result is an error.
    return when {
        entryUrl != null -> {
            coverImageFileWithSize(entryUrl)
                    .onErrorResumeNext {
                        fallbackUrl?.let {
                            coverImageFileWithSize(fallbackUrl)
                        } ?: Single.error(Exception("Could not get fallback image"))
                    }
        }
        fallbackUrl != null -> {
            coverImageFileWithSize(fallbackUrl)
        }
        else -> {
            Single.error(Exception("No cover image URL available"))
        }
    }
}

@WorkerThread
private fun File.imageSize(): IntSize? =
    BitmapFactory.Options().run {
        // Only the header is decoded, so no pixels are allocated. decodeFile then returns null,
        // but outWidth and outHeight are filled in. On failure they stay below 1, giving null.
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(absolutePath, this)

        if (outWidth < 1 || outHeight < 1) {
            null
        } else {
            IntSize(outWidth, outHeight)
        }
    }

/// Removes any unused cover image files
fun CoverImageStore.removeUnusedCovers(libraryMetadata: TrackLibraryMetadata) {
    // If the directory cannot be listed, nothing is deleted.
    allCoverImageFiles()?.let { files ->
        val coverImageUrls = mutableSetOf<URL>().apply {
            for (album in libraryMetadata.albums.values) {
                album.coverImageUrl?.let { add(it) }
            }
            for (track in libraryMetadata.tracks.values) {
                track.coverImageUrl?.let { add(it) }
            }
        }
        // Expected files are built with coverImageFile, so they compare equal to the listed files.
        // Anything else, including files named by GUID, is deleted.
        val retainedFiles = mutableSetOf<File>().apply {
            coverImageUrls.forEach { url -> add(coverImageFile(url)) }
        }
        files.forEach { file ->
            if (!retainedFiles.contains(file)) {
                file.delete()
            }
        }
    }
}
