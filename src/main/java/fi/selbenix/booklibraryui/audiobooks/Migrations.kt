package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log

import java.io.File

class Migrations(
    private val legacyCoverImageStore: CoverImageStore,
    private val legacyCoverImageDir: File,
    private val coverImageStore: CoverImageStore,
) {

    /**
     * Cover image files used to be keyed by Guids, not URLs. Rename the cover files to the
     * locations keyed by their cover image URLs.
     */
    fun migrateGuidCoverFilesToUrlHashCoverFiles(albums: List<Album>) {
        for (album in albums) {
            val oldCoverFile = legacyCoverImageStore.legacyCoverImageFile(album.guid)
            // Albums skipped here, for a missing URL, an existing target or a failed rename, lose
            // their legacy file when the whole legacy directory is deleted afterwards.
            if (!oldCoverFile.exists() || album.coverImageUrl == null) {
                continue
            }
            val hashBasedCoverFile = coverImageStore.coverImageFile(album.coverImageUrl)
            // An existing URL-keyed file wins and is never overwritten.
            if (hashBasedCoverFile.exists()) {
                Log.warn { "Target file for '${oldCoverFile}' already exists: '${hashBasedCoverFile}'" }
                continue
            }
            // renameTo reports failure by returning false.
            if (!oldCoverFile.renameTo(hashBasedCoverFile)) {
                Log.warn { "Could not move '${oldCoverFile}' to '${hashBasedCoverFile}'" }
                continue
            }
            Log.debug { "Migrated cover image for album '${album.guid}' to file: '${hashBasedCoverFile}'" }
        }

        // We've finished processing all albums, so throw everything away
        Helpers.deleteDirectory(legacyCoverImageDir)

        Log.debug { "Migration completed." }
    }
}
