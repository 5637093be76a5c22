// Stand-in for the Readium toolkit (not served by any registry): opens an asset as a publication through its parser.
package org.readium.r2.streamer

import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.streamer.parser.DefaultPublicationParser

class PublicationOpener(private val parser: DefaultPublicationParser) {
    sealed class OpenError(val cause: Any?) {
        class FormatNotSupported(cause: Any?) : OpenError(cause)
        class Reading(cause: Any?) : OpenError(cause)

        override fun toString(): String = "${javaClass.simpleName}(${cause ?: ""})"
    }

    /** Opens [asset]; protected publications that need credentials or user interaction are not supported. */
    suspend fun open(asset: Asset, credentials: String?, allowUserInteraction: Boolean): Try<Publication, OpenError> =
        parser.parse(asset)
}
