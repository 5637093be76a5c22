/*
 * Declares a Readium format for DRM-protected EPUBs: a zip that is an EPUB plus its own marker
 * specification.
 */
package fi.selbenix.booklibraryui.epub3

import org.readium.r2.shared.util.FileExtension
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.format.FormatSpecification
import org.readium.r2.shared.util.format.Specification
import org.readium.r2.shared.util.mediatype.MediaType

object RichieDrmTypes {
    val format: Format = Format(
        FormatSpecification(Specification.Zip, Specification.Epub, DrmEpub),
        MediaType.EPUB,
        FileExtension("zip"),
    )

    /**
     * It has no members and only tells this format apart from plain EPUB.
     */
    object DrmEpub : Specification
}
