package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import java.io.File

/**
 * Where the editions module keeps its files, under the chosen storage location.
 */
internal object DataStorage {
    private fun editionsDir(context: Context, storageOption: StorageOption): File? =
        when (storageOption) {
            StorageOption.INTERNAL -> context.filesDir
            StorageOption.EXTERNAL -> StorageOption.sdCardFilesDir(context)
        }?.let { File(it, "editions") }

    private fun directory(context: Context, storageOption: StorageOption, name: String): File? {
        val dir = editionsDir(context, storageOption)?.let { File(it, name) } ?: return null
        if (!dir.exists() && !dir.mkdirs()) {
            Log.error { "Could not create directory $dir" }
            return null
        }
        return dir
    }

    /**
     * The organizations' catalog databases.
     */
    fun catalogDatabaseDir(context: Context, storageOption: StorageOption): File? =
        directory(context, storageOption, "catalog")

    /**
     * The JSON catalog of earlier versions, kept beside the databases.
     */
    fun issuesJsonFile(context: Context, storageOption: StorageOption): File? =
        catalogDatabaseDir(context, storageOption)?.let { File(it, "issues.json") }

    /**
     * One directory per downloaded issue, named by its id.
     */
    fun issuesCacheDir(context: Context, storageOption: StorageOption): File? =
        directory(context, storageOption, "issues")
}
