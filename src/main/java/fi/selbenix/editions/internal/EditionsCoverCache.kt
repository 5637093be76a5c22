/*
 * Keeps edition cover images as files in cacheFolder, named by cacheKeyForEdition. Covers can be
 * read back as a bitmap, as raw bytes, or as dimensions only. Every operation does nothing, or
 * returns null, when cacheFolder is null. purge calls keepInCachePolicy.prepare on the calling
 * thread, then trims the folder on fsExecutor. It deletes the least recently modified files first
 * until the total falls under maxSize, skipping any file whose edition the policy keeps.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

/**
 * A disk cache for [Edition] cover images.
 */
class EditionsCoverCache( private val cacheFolder: File?, private val fsExecutor: Executor, private val keepInCachePolicy: KeepInCachePolicy) {
    /**
     * 1048576 * 100 = 104,857,600 bytes. It is compared against the Long total in purge.
     */
    private val maxSize = 1048576 * 100 // 100MB

    fun coverForEdition(edition: Edition): Bitmap? {
        return cacheFolder?.let {
            val file = File(cacheFolder, cacheKeyForEdition(edition))

            if (file.exists()) {
                val opts = BitmapFactory.Options()
                // RGB_565 uses 2 bytes per pixel and drops alpha, halving memory compared with
                // ARGB_8888.
                opts.inPreferredConfig = Bitmap.Config.RGB_565

                // decodeFile returns null for a file it cannot decode, so callers must handle null
                // even on a cache hit.
                BitmapFactory.decodeFile(file.absolutePath, opts)
            } else {
                null
            }
        }
    }

    fun coverBytesForEdition(edition: Edition): ByteArray? {
        return cacheFolder?.let {
            // Unlike the other readers, this does not check exists(). The cover must already be
            // saved, or readBytes throws.
            File(cacheFolder, cacheKeyForEdition(edition)).readBytes()
        }
    }

    fun saveCoverForEdition(edition: Edition, imageBytes: ByteArray) {
        cacheFolder?.also {
            // Uses the same key as the readers, so a later lookup for this edition and cover URL
            // finds the file.
            Helpers.saveBytesToDisk(File(cacheFolder, cacheKeyForEdition(edition)), imageBytes)
        }
    }

    fun coverSizeForEdition(edition: Edition): IntSize? {
        return cacheFolder?.let {
            val file = File(cacheFolder, cacheKeyForEdition(edition))

            if (file.exists()) {
                val options = BitmapFactory.Options().apply {
                    // inJustDecodeBounds reads only the image header and allocates no pixels.
                    // decodeFile returns null but fills outWidth and outHeight.
                    inJustDecodeBounds = true
                }

                BitmapFactory.decodeFile(file.absolutePath, options)

                // An undecodable file leaves the bounds below 1, so it yields null instead of a
                // bogus size.
                if (options.run { outWidth < 1 || outHeight < 1 }) {
                    null
                } else {
                    IntSize(options.outWidth, options.outHeight)
                }
            } else {
                null
            }
        }
    }

    fun purge() {
        cacheFolder?.also {
            // prepare runs before the task is queued, so the policy is ready when keepInCache is
            // called on fsExecutor.
            keepInCachePolicy.prepare()
            fsExecutor.execute {
                try {
                    val cacheFiles: Array<File>? = cacheFolder.listFiles()
                    if (cacheFiles != null) {
                        if (cacheFiles.size > 1) {
                            // Ascending order puts the oldest files first, so they are the first
                            // to be deleted.
                            cacheFiles.sortBy { it.lastModified() }
                        }
                        // Example: 120 MB of files gives an excess of 20 MB (20,971,520 bytes).
                        // Files are deleted until at least that much is removed.
                        val totalSize = cacheFiles.map { it.length() }.sum()

                        if (totalSize > maxSize) {
                            // Oldest files go first until the cache is back under its size limit
                            var excessSize = totalSize - maxSize
                            for (file in cacheFiles) {
                                // Files the policy keeps do not reduce the excess. If too many are
                                // kept, the loop ends with the cache still over maxSize.
                                if (excessSize > 0) {
                                    // Names must split on "@" into exactly two parts, with a UUID
                                    // first. A malformed file is deleted and its size is
                                    // subtracted from excessSize.
                                    val split = file.name.split("@")
                                    if (split.size != 2) {
                                        Log.error("invalid cache file name: ${file.name}")
                                        excessSize -= file.length()
                                        file.delete()
                                    } else {
                                        try {
                                            split.firstOrNull()?.let { edition ->
                                                if (!keepInCachePolicy.keepInCache(UUID.fromString(edition))) {
                                                    excessSize -= file.length()
                                                    file.delete()
                                                }
                                            }
                                        } catch (e: Exception) {
                                            excessSize -= file.length()
                                            file.delete()
                                        }
                                    }
                                } else {
                                    break
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failure anywhere in the scan stops the purge and is only logged.
                    Log.error(e.localizedMessage)
                }
            }
        }
    }

    /**
     * "<uuid>@<hash of the cover URL>", so a new cover URL makes a new entry and purge() can read
     * the edition id back from the name.
     */
    fun cacheKeyForEdition(edition: Edition): String =
        "${edition.id}@${Integer.toHexString(edition.coverUrl?.toString().hashCode())}"
}
