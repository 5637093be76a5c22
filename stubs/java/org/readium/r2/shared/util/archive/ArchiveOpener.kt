// Stand-in for the Readium toolkit (not served by any registry): opening archives into containers.
package org.readium.r2.shared.util.archive

import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.data.Readable
import org.readium.r2.shared.util.format.Format

/** Opens an archive (e.g. a ZIP) as a container of its entries. */
interface ArchiveOpener {
    /** Opens [readable] known to be of [format]. */
    suspend fun open(format: Format, readable: Readable): Try<ContainerAsset, OpenError>

    /** Opens [readable] when it is an archive this opener recognises. */
    suspend fun sniffOpen(readable: Readable): Try<ContainerAsset, SniffOpenError>

    sealed class OpenError(val cause: Any?) {
        class Reading(cause: ReadError) : OpenError(cause)
        class FormatNotSupported(val format: Format) : OpenError(null)
    }

    sealed class SniffOpenError(val cause: Any?) {
        object NotRecognized : SniffOpenError(null)
        class Reading(cause: ReadError) : SniffOpenError(cause)
    }
}
