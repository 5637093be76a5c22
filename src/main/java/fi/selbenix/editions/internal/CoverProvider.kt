/*
 * Supplies edition covers either as Bitmaps scaled to a bounding box or as raw bytes, using
 * EditionsCoverCache and downloading through the URL download queue when the cache cannot serve
 * the request. Each public method returns a Single that starts on the file-system scheduler, reads
 * the cache and, if needed, downloads the cover and writes it back. Any error then falls back to a
 * plain cache read. Bitmaps read from the cache are scaled on the CPU scheduler.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.editions.Edition
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.URL
import java.util.concurrent.Executor

public class CoverProvider(
    private val cache: EditionsCoverCache,
    fsExecutor: Executor,
    cpuExecutor: Executor,
    downloadQueue: IUrlDownloadQueue
) {
    private val urlSingleFactory: UrlSingleFactory = UrlSingleFactory.make(downloadQueue)
    private val fsScheduler: Scheduler = Schedulers.from(fsExecutor)
    private val cpuScheduler: Scheduler = Schedulers.from(cpuExecutor)

    /**
     * Either dimension is enough: a 300x100 cover against a 200x400 box passes because 300 >= 200.
     */
    private fun coverSizeIsBigEnough(coverSize: IntSize, boundingBoxSize: IntSize): Boolean {
        return coverSize.width >= boundingBoxSize.width || coverSize.height >= boundingBoxSize.height
    }

    /**
     * Starting from Unit defers the cache read until subscription and runs it on fsScheduler. A
     * missing entry becomes an error, and the result is delivered on cpuScheduler.
     */
    private fun getCoverBytesFromCache(edition: Edition): Single<ByteArray> {
        return Single
            .just<Unit>(Unit)
            .observeOn(fsScheduler)
            .map {
                val bytes = cache.coverBytesForEdition(edition)
                if (bytes != null) bytes else throw Exception("no cached bitmap")
            }
            .observeOn(cpuScheduler)
    }

    private fun getCoverFromCache(edition: Edition, size: IntSize): Single<Bitmap> {
        return Single
            .just<Unit>(Unit)
            .observeOn(fsScheduler)
            .map {
                val bitmap = cache.coverForEdition(edition)
                if (bitmap != null) bitmap else throw Exception("no cached bitmap")
            }
            .observeOn(cpuScheduler)
            .map { scaleCover(it, size) }
    }

    private fun scaleCover(bitmap: Bitmap, size: IntSize): Bitmap {
        // Scales to the box height, capped at the box width, keeping the aspect ratio. For a
        // 400x600 bitmap and a 200x200 box, 400*200/600 = 133.33 beats 200, so the width rounds to
        // 133 and the height to rint(600*133/400 = 199.5) = 200.
        val newWidth = Math.min(bitmap.width.toFloat() * size.height / bitmap.height, size.width.toFloat())
        val newWidthRounded = Math.rint(newWidth.toDouble()).toFloat().toInt()
        val newHeightRounded = Math.rint((bitmap.height.toFloat() * newWidthRounded / bitmap.width).toDouble()).toFloat().toInt()
        // An unchanged size returns the same instance and skips creating a copy.
        if (newWidthRounded == bitmap.width && newHeightRounded == bitmap.height) return bitmap

        return Bitmap.createScaledBitmap(bitmap, newWidthRounded, newHeightRounded, true)
    }

    /**
     * With fromCache the network is never used. Otherwise a cached cover is used only when
     * coverSizeIsBigEnough accepts it; any failure, including a download error, resumes with
     * getCoverFromCache.
     */
    public fun getCover(edition: Edition, url: URL, boundingBoxSize: IntSize, fromCache: Boolean): Single<Bitmap> {
        if (fromCache) {
            return getCoverFromCache(edition, boundingBoxSize)
        } else {
            return Single
                .just<Unit>(Unit)
                .observeOn(fsScheduler)
                .flatMap {
                    val coverSize = cache.coverSizeForEdition(edition)

                    if (coverSize != null && coverSizeIsBigEnough(coverSize, boundingBoxSize)) {
                        val coverBitmap = cache.coverForEdition(edition)
                        if (coverBitmap != null) {
                            return@flatMap Single.just(scaleCover(coverBitmap, boundingBoxSize))
                        }

                        // The size was known but no bitmap loaded, so this error sends the chain
                        // to the onErrorResumeNext fallback.
                        return@flatMap Single.error<Bitmap>(Exception("no cover in cache"))
                    } else {
                        return@flatMap urlSingleFactory.makeMemorySingle(UrlDownloadRequest(url = url))
                            .observeOn(fsScheduler)
                            .map {
                                // Decoding, saving and scaling here all run on fsScheduler, not
                                // cpuScheduler.
                                val image = BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size)

                                // Only replace the cached cover when the downloaded one is wider
                                if ((coverSize?.width ?: 0) < image.width) {
                                    cache.saveCoverForEdition(edition, it.bytes)
                                }

                                // With no cached size the width compared above is 0, so any
                                // decoded download is saved before scaling.
                                scaleCover(image, boundingBoxSize)
                            }
                    }
                }
                .onErrorResumeNext(getCoverFromCache(edition, boundingBoxSize))
        }
    }

    /**
     * Unlike getCover, any known cached size makes the cached bytes be used without a size check.
     * A download happens only when the cache has no size, and any error resumes with
     * getCoverBytesFromCache.
     */
    public fun getCoverBytes(edition: Edition, url: URL, fromCache: Boolean): Single<ByteArray> {
        if (fromCache) {
            return getCoverBytesFromCache(edition)
        } else {
            return Single
                .just<Unit>(Unit)
                .observeOn(fsScheduler)
                .flatMap {
                    if (cache.coverSizeForEdition(edition) != null) {
                        val bytes = cache.coverBytesForEdition(edition)
                        if (bytes != null) {
                            return@flatMap Single.just(bytes)
                        }
                        return@flatMap Single.error<ByteArray>(Exception("no cover in cache"))
                    } else {
                        return@flatMap urlSingleFactory.makeMemorySingle(UrlDownloadRequest(url = url))
                            .observeOn(fsScheduler)
                            .map {
                                val bitmap = BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size)

                                // Only bytes that decode to a bitmap are cached, but the
                                // downloaded bytes are returned either way.
                                if (bitmap != null) {
                                    cache.saveCoverForEdition(edition, it.bytes)
                                }

                                it.bytes
                            }
                    }
                }
                .onErrorResumeNext(getCoverBytesFromCache(edition))
        }
    }
}
