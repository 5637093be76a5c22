/*
 * Maps a base directory to the fixed locations used for audiobook storage. Most paths are
 * subfolders of audiobooksDirectory, so they all move together if that folder name changes.
 * playingPositionsFile is the exception and sits directly in the base directory. Only File paths
 * are built; nothing is created on disk.
 */
package fi.selbenix.booklibraryui.audiobooks

import java.io.File

public object FileProvider {
    public fun audiobooksDirectory(baseDirectory: File): File {
        return File(baseDirectory, "richie-audiobooks-v2")
    }

    public fun playingPositionsFile(baseDirectory: File): File {
        return File(baseDirectory, "playing-positions.json")
    }

    public fun licenseDirectory(baseDirectory: File): File {
        return File(audiobooksDirectory(baseDirectory), "licenses")
    }

    public fun trackContentsDirectory(baseDirectory: File): File {
        return File(audiobooksDirectory(baseDirectory), "tracks")
    }

    public fun downloadTempDirectory(baseDirectory: File): File {
        return File(audiobooksDirectory(baseDirectory), "downloads")
    }

    public fun trackMetadataContentsDirectory(baseDirectory: File): File {
        return File(audiobooksDirectory(baseDirectory), "metadata-tracks")
    }

    public fun albumMetadataContentsDirectory(baseDirectory: File): File {
        return File(audiobooksDirectory(baseDirectory), "metadata-albums")
    }

    /**
     * The legacy and current cover folders are kept as separate paths.
     */
    public fun legacyCoverImageDirectory(baseDirectory: File): File {
        return File(audiobooksDirectory(baseDirectory), "covers")
    }
    public fun coverImageDirectory(baseDirectory: File): File {
        return File(audiobooksDirectory(baseDirectory), "covers-2")
    }
}
