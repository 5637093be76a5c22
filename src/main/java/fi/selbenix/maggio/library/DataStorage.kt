/*
 * Maps a storage option to a base directory and derives the news cache database file and news
 * directory under it. Internal storage uses the app files directory; external storage uses a
 * package-named folder under the SD card files directory, and every path helper returns null when
 * that base cannot be found.
 */
package fi.selbenix.maggio.library

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.RichieErrorReporting

import java.io.File

public object DataStorage {
    public fun storageDir(
        context: Context,
        storageLocation: StorageOption,
    ): File? {
        return when (storageLocation) {
            StorageOption.INTERNAL -> context.filesDir
            StorageOption.EXTERNAL -> {
                val sdCardFilesDir = StorageOption.sdCardFilesDir(context)

                if (sdCardFilesDir != null) {
                    File(sdCardFilesDir, context.packageName)
                } else {
                    null
                }
            }
            else -> {
                return null
            }
        }
    }

    @JvmStatic
    public fun newsCacheFile(
        context: Context,
        storageOption: StorageOption,
    ): File? {
        val generalDataStorageDir =
            storageDir(
                context = context,
                storageLocation = storageOption,
            ) ?: run {
                RichieErrorReporting.addBreadcrumb("Could not get general data storage dir")
                return null
            }
        // Only the NewsCache directory is created here; the database file itself is just a path.
        val newsCacheDir = File(generalDataStorageDir, "NewsCache")
        if (!newsCacheDir.exists() && !newsCacheDir.mkdirs()) {
            Log.error { "Could not create news cache directory" }
            RichieErrorReporting.addBreadcrumb("Could not create news cache directory (path: ${newsCacheDir.absolutePath}") // ktlint-disable max-line-length
            // Free space of the base directory is added as a breadcrumb alongside the failing
            // path.
            val currentFreeDiskSpaceBytes = generalDataStorageDir.freeSpace
            RichieErrorReporting.addBreadcrumb("Free space in storage dir: $currentFreeDiskSpaceBytes bytes")
            return null
        }
        return File(newsCacheDir, "newscache.db")
    }

    public fun maggioNewsDir(
        context: Context,
        storageOption: StorageOption,
    ): File? {
        val maggioDataDir =
            storageDir(context = context, storageLocation = storageOption) ?: return null
        // Unlike newsCacheFile, this does not create the directory.
        return File(maggioDataDir, "maggionews2")
    }

    /**
     * Returns true if trying to use SD card but the SD card is not accessible on the device.
     */
    public fun isUsingSdCardStorageButIsNotAvailable(
        storageLocation: StorageOption,
        context: Context,
    ): Boolean {
        // Internal storage always yields false, even when sdCardFilesDir returns null.
        val isUsingSdCard = storageLocation == StorageOption.EXTERNAL
        val isSdCardMissing = StorageOption.sdCardFilesDir(context) == null
        return isUsingSdCard && isSdCardMissing
    }
}
