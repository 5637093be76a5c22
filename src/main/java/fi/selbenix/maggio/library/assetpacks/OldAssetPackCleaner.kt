/*
 * Removes the leftovers of other asset packs from the directory that holds the current pack, doing
 * the deletion on the file-system executor so the caller is not blocked.
 */
package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File

/**
 * Deletes the files and directories next to the given asset pack's directory that don't belong to it.
 */
internal class OldAssetPackCleaner {
    private val fsExecutor = ExecutorPool.fsExecutor
    fun cleanOtherAssetPacks(assetPack: AssetPack?) {
        // Without a pack directory nothing is deleted.
        val assetsDirPath = assetPack?.assetsDir ?: return
        fsExecutor.execute {
            try {
                val assetsDir = File(assetsDirPath)
                val currentAssetPackName = assetsDir.name
                assetsDir.parentFile?.listFiles()?.forEach {
                    val fileName = it.name
                    // Only the current pack's directory and its manifest file survive: with an
                    // assets directory named A-assets, the directory A-assets and the file A are
                    // kept, while for example a file B and a directory B-assets are removed.
                    if (if(it.isDirectory) {
                        // returning true if they don't match
                           fileName != currentAssetPackName
                        } else {
                            "$fileName-assets" != currentAssetPackName
                        }) {
                        if (it.isDirectory) {
                            Helpers.deleteDirectory(it)
                        } else {
                            it.delete()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.error("Unable to clean old asset packs: $e");
            }
        }
    }
}
