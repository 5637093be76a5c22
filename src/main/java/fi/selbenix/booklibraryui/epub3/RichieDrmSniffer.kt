/*
 * Reads the container's "mimetype" entry as UTF-8 text and reports RichieDrmTypes.format when it
 * starts with the EPUB media type. A missing entry, an unreadable entry, a read error or any other
 * value becomes a failure. The incoming format argument is not consulted.
 */
package fi.selbenix.booklibraryui.epub3

import org.readium.r2.shared.util.RelativeUrl
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.data.Readable
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.format.FormatSniffer

/**
 * Detects if a ZIP may be Richie DRM.
 */
class RichieDrmSniffer : FormatSniffer {

    /**
     * Tries guessing the format from the content of the [container].
     */
    override suspend fun sniffContainer(format: Format, container: Container<Readable>): Try<Format, ReadError> {
        val mimetypeUrl = RelativeUrl("mimetype")!!
        // Checked before get so that a missing entry gets its own message.
        if (mimetypeUrl !in container) {
            return Try.failure(ReadError.Decoding("No mimetype in container"))
        }
        val mimetypeUrl2 = RelativeUrl("mimetype")!!
        val mimeTypeReadable = container.get(mimetypeUrl2)
                ?: return Try.failure(ReadError.Decoding("Could not read mimetype"))
        val mimetype = mimeTypeReadable.read().getOrElse { error ->
            return Try.failure(error)
        }.decodeToString()
        // A prefix match also accepts trailing bytes, such as a newline after the media type.
        if (mimetype.startsWith("application/epub+zip")) {
            return Try.success(RichieDrmTypes.format)
        } else {
            return Try.failure(ReadError.Decoding("Not a Richie DRM container"))
        }
    }
}
