/*
 * Wraps every entry fetched from the Readium container in a RichieDrmResource with the shared iv
 * and key, so reads are decrypted; the entry listing and close pass straight through.
 */
package fi.selbenix.booklibraryui.epub3

import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.resource.Resource

class RichieDrmZipContainer(
        private val readiumContainer: Container<Resource>,
        private val iv: String,
        private val key: String
) : Container<Resource> {

    override fun get(url: Url): Resource? {
        val entry = readiumContainer.get(url) ?: return null
        // Each call builds a new wrapper, so cached lengths and decrypted data are not shared
        // between lookups.
        return RichieDrmResource(entry, iv, key)
    }

    override val entries: Set<Url>
        get() = readiumContainer.entries

    override fun close() {
        readiumContainer.close()
    }
}
