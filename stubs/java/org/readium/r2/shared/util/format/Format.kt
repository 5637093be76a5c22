// Stand-in for the Readium toolkit (not served by any registry): formats of assets and their sniffing.
package org.readium.r2.shared.util.format

import org.readium.r2.shared.util.FileExtension
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.data.Readable
import org.readium.r2.shared.util.mediatype.MediaType

/** A specification an asset conforms to, e.g. ZIP or EPUB. */
interface Specification {
    object Zip : Specification
    object Epub : Specification
}

/** The set of specifications of a format. */
class FormatSpecification(vararg specifications: Specification) {
    val specifications: Set<Specification> = specifications.toSet()
}

class Format(val specification: FormatSpecification, val mediaType: MediaType, val fileExtension: FileExtension) {
    fun conformsTo(specification: Specification): Boolean = specification in this.specification.specifications
    override fun toString(): String = "Format($mediaType)"
}

/** Works out the format of an asset from its content. */
interface FormatSniffer {
    /** The format of [container], or [format] unchanged when nothing more is known. */
    suspend fun sniffContainer(format: Format, container: Container<Readable>): Try<Format, ReadError> = Try.success(format)
}
