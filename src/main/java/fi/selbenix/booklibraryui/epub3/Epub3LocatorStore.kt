/*
 * Saves and loads one reading position per GUID as Locator JSON in its own file under
 * contentDirectory. The suspend methods run on the file-system context and share locator and
 * positionFile. Files are grouped into subfolders named by the first character of the GUID string.
 */
package fi.selbenix.booklibraryui.epub3

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.extensions.prefix
import kotlin.coroutines.CoroutineContext
import org.readium.r2.shared.publication.Locator
import java.io.File

// Stores, loads current position of a GUID.
class Epub3LocatorStore(
    private val contentDirectory: File,
) {
    private val backgroundContext: CoroutineContext = CoroutineContexts.fs

    init {
        contentDirectory.mkdirs() // might fail but that's OK.
    }

    /**
     * A missing file, an unreadable file or unparsable JSON all give null, so callers cannot tell
     * these cases apart.
     */
    internal fun locator(guid: Guid): Epub3Locator? {
        val p = positionFile(guid)
        if (!p.exists()) {
            return null
        }

        val json = Helpers.loadStringFromDisk(p)
        if (json == null) {
            Log.warn { "JSON could not be loaded from disk for $guid" }
            return null
        }

        return Epub3Locator.from(json)
    }

    private fun positionFile(guid: Guid): File {
        // A GUID whose string begins with "a" is stored at contentDirectory/a/<guid>, and the
        // subfolder is created even when only reading.
        val outerFolder = File(contentDirectory, guid.toString().prefix(1))
        if (!outerFolder.exists()) {
            outerFolder.mkdirs()
        }

        return File(outerFolder, guid.toString())
    }

    suspend fun position(guid: Guid): Epub3Locator? =
        withOuterScopeContext(backgroundContext) {
            Log.debug { "Loading position for $guid" }
            locator(guid)
        }

    suspend fun positions(guids: Collection<Guid>): Map<Guid, Epub3Locator> =
        withOuterScopeContext(backgroundContext) {
            Log.debug { "Loading positions for multiple guids, count: ${guids.size}" }
            val map = mutableMapOf<Guid, Epub3Locator>()
            for (guid in guids) {
                // GUIDs without a readable position are left out of the map rather than mapped to
                // null.
                locator(guid)?.let { map[guid] = it }
            }
            map
        }

    suspend fun savePosition(
        guid: Guid,
        locator: Locator,
    ) = withOuterScopeContext(backgroundContext) {
        Log.debug { "Saving position for $guid" }

        val p = positionFile(guid)
        // Overwrites any earlier position saved for this GUID.
        Helpers.saveStringToDisk(p, locator.toJSON().toString())
    }
}
