/*
 * Reports disk space used by downloaded editions. Sizes are computed on backgroundExecutor and
 * each callback is delivered on mainThreadExecutor. Both queries start from the issues cache
 * folder given by DataStorage, and report 0 when that folder is null. The per-edition query looks
 * for a subfolder whose absolute path contains the edition id. The total query measures the whole
 * folder.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

class EditionsDiskUsageProviderImpl(
        private val context: Context,
        private val storageLocation: StorageOption,
        private val mainThreadExecutor: Executor,
        private val backgroundExecutor: Executor
) : EditionsDiskUsageProvider {

    /**
     * Returns the absolute paths of direct subfolders only. The result is empty when the parent is
     * null or missing, or when listFiles returns null.
     */
    private fun onDiskEditionPaths(parentFile: File?): List<String> {
        val editionPaths = emptyList<String>()
        if (parentFile != null && parentFile.exists()) {
            val editionDirectories: Array<File>? = parentFile.listFiles()

            if (editionDirectories != null) {
                return editionDirectories.filter { it.isDirectory }.map { it.absolutePath }
            }
        }

        return editionPaths
    }

    override fun diskUsageByDownloadedEdition(editionId: UUID, callback: (Long) -> Unit) {
        backgroundExecutor.execute {
            val file = DataStorage.issuesCacheDir(context, storageLocation)
            file?.let {
                // Matching is by substring on the full path, and the first match wins. Example: a
                // folder ".../<id>-extra" matches that id.
                val onDiskEditionFolder = onDiskEditionPaths(file).find { it.contains(editionId.toString()) }
                if (onDiskEditionFolder != null) {
                    val folderSize = Helpers.getFolderSize(File(onDiskEditionFolder))
                    mainThreadExecutor.execute {
                        callback(folderSize)
                    }
                } else {
                    // An edition with no folder on disk counts as 0 bytes, not as an error.
                    mainThreadExecutor.execute { callback(0) }
                }
            } ?: kotlin.run {
                mainThreadExecutor.execute { callback(0) }
            }
        }
    }

    override fun totalDiskUsageByDownloadedEditionsInBytes(callback: (Long) -> Unit) {
        backgroundExecutor.execute {
            val file = DataStorage.issuesCacheDir(context, storageLocation)
            file?.let {
                // Unlike the per-edition query, this also counts plain files at the top of the
                // cache folder, not only edition subfolders.
                val folderSizeTotal = Helpers.getFolderSize(file)
                mainThreadExecutor.execute { callback(folderSizeTotal) }
            } ?: kotlin.run {
                // Every path calls the callback exactly once, always through mainThreadExecutor.
                mainThreadExecutor.execute { callback(0) }
            }
        }
    }
}
