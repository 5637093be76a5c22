/*
 * Stores each track and each album as its own JSON file, named by its guid, in one of two
 * directories, and reads them all back into one snapshot. Saves and deletes are queued on the
 * background executor and return before any disk work runs. load runs on the calling thread, which
 * must not be the main thread. It creates missing directories, then logs and skips any file that
 * cannot be read or parsed.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File
import java.util.concurrent.Executor

class TrackMetadataStore(
    private val trackMetadataContentsDirectory: File,
    private val albumMetadataContentsDirectory: File,
    private val backgroundExecutor: Executor,
    private val jsonSerialization: Json
) {
    /**
     * The whole list is written in one queued task, one file per track, and each track gets the
     * default version.
     */
    fun save(tracks: List<Track>) {
        backgroundExecutor.execute {
            tracks.forEach { track ->
                val metadata = TrackMetadata(track)
                val serialized = jsonSerialization.encodeToString(metadata)
                Helpers.saveStringToDisk(trackMetadataFile(track.guid), serialized)
            }
        }
    }

    fun save(album: Album) {
        backgroundExecutor.execute {
            val metadata = AlbumMetadata(album)
            val serialized = jsonSerialization.encodeToString(metadata)
            Helpers.saveStringToDisk(albumMetadataFile(album.guid), serialized)
        }
    }

    /**
     * The file name depends only on the guid, so saving a guid again replaces its file and a
     * delete finds it.
     */
    private fun albumMetadataFile(guid: Guid): File {
        return File(albumMetadataContentsDirectory, "$guid.json")
    }

    private fun trackMetadataFile(guid: Guid): File {
        return File(trackMetadataContentsDirectory, "$guid.json")
    }

    fun deleteAlbum(albumGuid: Guid) {
        backgroundExecutor.execute {
            val file = albumMetadataFile(albumGuid)
            // File.delete returns false when the file does not exist, so deleting a guid that was
            // never saved only logs a warning.
            if (!file.delete()) {
                Log.warn { "Could not delete: $file" }
            }
        }
    }

    fun deleteTracks(trackGuids: List<Guid>) {
        backgroundExecutor.execute {
            trackGuids.forEach { trackGuid ->
                val file = trackMetadataFile(trackGuid)
                if (!file.delete()) {
                    Log.warn { "Could not delete: $file" }
                }
            }
        }
    }

    fun load(): TrackLibraryMetadata {
        Assertions.assertNotMainThread()

        if (!trackMetadataContentsDirectory.exists()) {
            if (!trackMetadataContentsDirectory.mkdirs()) {
                Log.warn { "Could not create track metadata dir." }
            }
        }

        if (!albumMetadataContentsDirectory.exists()) {
            if (!albumMetadataContentsDirectory.mkdirs()) {
                Log.warn { "Could not create track metadata dir." }
            }
        }

        // Entries keep the order that listFiles returns, which is unspecified; if two files hold
        // the same guid, the one read last wins.
        val tracks = linkedMapOf<Guid, Track>()
        trackMetadataContentsDirectory.listFiles()?.forEach { file ->
            try {
                // A null read fails the !! check, so the catch below skips it like a parse error.
                val serialized = Helpers.loadStringFromDisk(file)!!
                val deserialized = jsonSerialization.decodeFromString<TrackMetadata>(serialized)
                tracks[deserialized.track.guid] = deserialized.track
            } catch (e: Exception) {
                Log.warn(e)
            }
        }

        val albums = linkedMapOf<Guid, Album>()
        albumMetadataContentsDirectory.listFiles()?.forEach { file ->
            try {
                val serialized = Helpers.loadStringFromDisk(file)!!
                val deserialized = jsonSerialization.decodeFromString<AlbumMetadata>(serialized)
                albums[deserialized.album.guid] = deserialized.album
            } catch (e: Exception) {
                Log.warn(e)
            }
        }

        return TrackLibraryMetadata(tracks, albums)
    }
}
