/*
 * Keeps per-book playback positions in one in-memory JSON object keyed by guid string and mirrored
 * to a file. loadPositions must run first, off the main thread, to fill that object; if nothing
 * loads, it creates an empty file. Reads run on the file-system executor and hand their results
 * back through the main-thread executor. Writes change the object on the file-system executor and
 * rewrite the whole file each time.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log

import java.io.File
import java.util.Locale
import java.util.concurrent.Executor

import org.json.JSONException
import org.json.JSONObject

class PlayingPositionPersister(private val file: File, private val mainThreadExecutor: Executor, private val fileSystemExecutor: Executor) {
    /**
     * Only loadPositions sets this. Until it runs, reads log the failure and return null, and
     * writes log it and save nothing.
     */
    private lateinit var positions: JSONObject

    companion object {
        /**
         * fileIndex and positionInFile are required, and a missing one logs and yields null;
         * progress defaults to 0.0, so {"fileIndex":2,"positionInFile":15000} gives Position(2,
         * 15000, 0.0).
         */
        private fun positionFromJson(json: JSONObject?): Position? {
            if (json == null) {
                return null
            }
            return try {
                val fileIndex = json.getInt("fileIndex")
                val positionInFile = json.getLong("positionInFile")
                val progress = json.optDouble("progress", 0.0)

                Position(fileIndex, positionInFile, progress)
            } catch (e: JSONException) {
                Log.error(e)
                null
            }
        }

        /**
         * JSONObject.put throws for a NaN or infinite progress; null is then returned and
         * storePosition skips the save.
         */
        private fun jsonFromPosition(position: Position): JSONObject? {
            return try {
                val json = JSONObject()
                json.put("fileIndex", position.fileIndex)
                json.put("positionInFile", position.positionInFile)
                json.put("progress", position.progress)
                json
            } catch (e: JSONException) {
                Log.error(e)
                null
            }
        }
    }

    private fun position(guidString: String): Position? {
        Assertions.assertNotMainThread()

        try {
            val json = positions.optJSONObject(guidString)
            return positionFromJson(json)
        } catch (e: Exception) {
            Log.error(e)
        }
        return null
    }

    // This synchronous function must not be run on the main thread
    fun loadPositions() {
        Assertions.assertNotMainThread()
        // When loadJsonObject returns null, an empty object is written to the file so the next
        // load finds one.
        var json = Helpers.loadJsonObject(file)
        if (json == null) {
            json = JSONObject()
            Helpers.saveStringToDisk(file, json.toString())
        }
        positions = json
    }

    fun readStoredPosition(guidString: String, completion: (Position?) -> Unit) {
        Log.verbose { "Reading position for guid: $guidString" }

        fileSystemExecutor.execute {
            val fetchedPosition = position(guidString)
            // The completion always runs on the main-thread executor, with null when no valid
            // position is stored.
            mainThreadExecutor.execute { completion(fetchedPosition) }
        }
    }

    fun readStoredPositions(guids: List<Guid>, completion: (Map<Guid, Position>) -> Unit) {
        Log.verbose { "Reading positions for multiple guids, count: ${guids.size}" }

        fileSystemExecutor.execute {
            // Guids with no stored or no valid position are left out, so an empty list or no
            // matches gives an empty map.
            val positions = mutableMapOf<Guid, Position>()
            for (guid in guids) {
                val fetchedPosition = position(guid.toString())
                if (fetchedPosition != null) {
                    positions[guid] = fetchedPosition
                }
            }
            mainThreadExecutor.execute { completion(positions) }
        }
    }

    fun removePosition(guid: Guid) {
        Log.verbose { "Removing position for guid: $guid" }

        fileSystemExecutor.execute {
            try {
                // After each removal the whole JSON object is written back to the file.
                positions.remove(guid.toString())
                Helpers.saveStringToDisk(file, positions.toString())
            } catch (e: Exception) {
                Log.warn(e)
            }
        }
    }

    fun storePosition(guid: Guid, position: Position) {
        Log.verbose { "Saving file index ${position.fileIndex} position in file ${position.positionInFile} (progress: ${String.format(Locale.ROOT, "%.2f", position.progress)}) guid: $guid" }

        fileSystemExecutor.execute {
            try {
                // A position that can't be serialized is dropped without touching the object or
                // the file.
                val json = jsonFromPosition(position) ?: return@execute
                // Putting under an existing guid replaces its previous position before the whole
                // object is saved.
                positions.put(guid.toString(), json)
                Helpers.saveStringToDisk(file, positions.toString())
            } catch (e: Exception) {
                Log.error(e)
            }
        }
    }
}
