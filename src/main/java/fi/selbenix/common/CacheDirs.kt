package fi.selbenix.common

import android.content.Context
import android.os.StatFs
import java.io.File

private const val MIN_DISK_CACHE_SIZE = 5L * 1024 * 1024
private const val MAX_DISK_CACHE_SIZE = 50L * 1024 * 1024

/** A directory of that name in the app's cache directory, made if missing. */
fun Context.cacheDir(name: String): File = File(cacheDir, name).apply { mkdirs() }

/** The directory an earlier image cache layout used. */
fun Context.legacyCacheDir(): File = File(cacheDir, "picasso-cache")

/** 2 % of the volume the directory is on, kept between 5 MB and 50 MB. */
fun File.calculateDiskCacheSize(): Long {
    val available = try {
        val statFs = StatFs(absolutePath)
        statFs.blockCountLong * statFs.blockSizeLong / 50
    } catch (e: IllegalArgumentException) {
        MIN_DISK_CACHE_SIZE
    }
    return available.coerceIn(MIN_DISK_CACHE_SIZE, MAX_DISK_CACHE_SIZE)
}
