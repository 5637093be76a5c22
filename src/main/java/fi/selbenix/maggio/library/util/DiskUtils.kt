package fi.selbenix.maggio.library.util

import android.os.Environment
import android.os.StatFs

/**
 * The size of the data partition in MiB, for the debug info.
 */
object DiskUtils {
    private fun stat() = StatFs(Environment.getDataDirectory().path)

    fun totalSpace(): Long = stat().totalBytes / (1024 * 1024)

    fun freeSpace(): Long = stat().availableBytes / (1024 * 1024)

    fun usedSpace(): Long = totalSpace() - freeSpace()
}
