/*
 * Stores the slot ad selector script, its ETag and the selector's state as UTF-8 files in one
 * directory, creating the directory on each write. Loads call their callbacks straight away on the
 * calling thread, passing null for any file not yet written.
 */
package fi.selbenix.ads

import fi.selbenix.common.Helpers
import java.io.File

/** Keeps the slot ad selector script with its ETag, and the selector's state, in a directory. */
internal class SlotAdFiles(private val directory: File) {
    fun interface AdSelectorCallback {
        fun onLoaded(adSelectorJson: String?, eTag: String?)
    }

    fun interface StateCallback {
        fun onLoaded(state: String?)
    }

    private val selectorFile = File(directory, "selector.js")
    private val eTagFile = File(directory, "selector.etag")
    private val stateFile = File(directory, "state.json")

    fun loadAdSelector(callback: AdSelectorCallback) {
        callback.onLoaded(read(selectorFile), read(eTagFile))
    }

    fun saveAdSelector(adSelectorJson: String, eTag: String?) {
        write(selectorFile, adSelectorJson)
        // Saving a script without an ETag deletes the old one, so a stale ETag is never paired
        // with the new script.
        if (eTag != null) write(eTagFile, eTag) else eTagFile.delete()
    }

    fun loadState(callback: StateCallback) {
        callback.onLoaded(read(stateFile))
    }

    fun saveState(state: String) {
        write(stateFile, state)
    }

    /**
     * A missing file gives null, as does a read where loadBytesFromDisk returns null.
     */
    private fun read(file: File): String? = if (file.exists()) Helpers.loadBytesFromDisk(file)?.toString(Charsets.UTF_8) else null

    private fun write(file: File, text: String) {
        directory.mkdirs()
        Helpers.saveBytesToDisk(file, text.toByteArray(Charsets.UTF_8))
    }
}
