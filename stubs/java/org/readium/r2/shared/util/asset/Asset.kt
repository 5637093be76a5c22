// Stand-in for the Readium toolkit (not served by any registry): assets (a resource or a container) and their retrieval from files.
package org.readium.r2.shared.util.asset

import android.content.ContentResolver
import org.readium.r2.shared.util.FileExtension
import org.readium.r2.shared.util.RelativeUrl
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.archive.ArchiveOpener
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.data.Readable
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.format.FormatSniffer
import org.readium.r2.shared.util.format.FormatSpecification
import org.readium.r2.shared.util.format.Specification
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.FileResource
import org.readium.r2.shared.util.resource.Resource
import org.readium.r2.shared.util.zip.ZipArchiveOpener
import java.io.File

/** A publication file as opened: a single resource or a container of entries. */
sealed interface Asset : AutoCloseable {
    val format: Format
}

class ContainerAsset(override val format: Format, val container: Container<Resource>) : Asset {
    override fun close() = container.close()
}

class ResourceAsset(override val format: Format, val resource: Resource) : Asset {
    override fun close() = resource.close()
}

/** Makes resources of local files. */
class DefaultResourceFactory(private val contentResolver: ContentResolver, private val httpClient: DefaultHttpClient) {
    /**
     * Only local files are handled here, and the content resolver and HTTP client are never used,
     * unlike the real factory, which also opens content and HTTP URLs.
     */
    fun create(file: File): Resource = FileResource(file)
}

/** Tries the given openers first, then the plain ZIP opener. */
class DefaultArchiveOpener(private val additionalOpeners: List<ArchiveOpener> = emptyList()) : ArchiveOpener {
    private val openers = additionalOpeners + ZipArchiveOpener()

    override suspend fun open(format: Format, readable: Readable): Try<ContainerAsset, ArchiveOpener.OpenError> {
        var lastError: ArchiveOpener.OpenError = ArchiveOpener.OpenError.FormatNotSupported(format)
        for (opener in openers) {
            when (val result = opener.open(format, readable)) {
                is Try.Success -> return result
                is Try.Failure -> lastError = result.value
            }
        }
        return Try.failure(lastError)
    }

    override suspend fun sniffOpen(readable: Readable): Try<ContainerAsset, ArchiveOpener.SniffOpenError> {
        for (opener in openers) {
            when (val result = opener.sniffOpen(readable)) {
                is Try.Success -> return result
                is Try.Failure -> if (result.value != ArchiveOpener.SniffOpenError.NotRecognized) return result
            }
        }
        return Try.failure(ArchiveOpener.SniffOpenError.NotRecognized)
    }
}

/** Opens a file as an asset: an archive becomes a container, anything else a single resource. */
class AssetRetriever(
    private val resourceFactory: DefaultResourceFactory,
    private val archiveOpener: ArchiveOpener,
    private val formatSniffer: FormatSniffer,
) {
    sealed class RetrieveError(val cause: Any?) {
        class Reading(cause: ReadError) : RetrieveError(cause)
        class FormatNotSupported(cause: Any?) : RetrieveError(cause)

        override fun toString(): String = "${javaClass.simpleName}(${cause ?: ""})"
    }

    suspend fun retrieve(file: File): Try<Asset, RetrieveError> {
        val resource = resourceFactory.create(file)
        resource.length().getOrElse { return Try.failure(RetrieveError.Reading(it)) }
        return when (val opened = archiveOpener.sniffOpen(resource)) {
            is Try.Success -> {
                val asset = opened.value
                val format = formatSniffer.sniffContainer(asset.format, asset.container)
                    .getOrElse { return Try.failure(RetrieveError.Reading(it)) }
                Try.success(ContainerAsset(format, asset.container))
            }
            is Try.Failure -> when (val error = opened.value) {
                ArchiveOpener.SniffOpenError.NotRecognized ->
                    Try.success(ResourceAsset(Format(FormatSpecification(), MediaType.BINARY, FileExtension(file.extension)), resource))
                is ArchiveOpener.SniffOpenError.Reading -> Try.failure(RetrieveError.Reading(error.cause as ReadError))
            }
        }
    }
}

/** Recognises an EPUB by its "mimetype" entry. */
class DefaultFormatSniffer : FormatSniffer {
    /**
     * Only EPUB is recognised in this stub, by its mimetype entry, whereas the real default
     * sniffer also recognises other publication formats such as PDF.
     */
    override suspend fun sniffContainer(format: Format, container: Container<Readable>): Try<Format, ReadError> {
        if (format.conformsTo(Specification.Epub)) return Try.success(format)
        val mimetypeUrl = RelativeUrl("mimetype")!!
        val entry = container[mimetypeUrl] ?: return Try.success(format)
        val mimetype = entry.read().getOrElse { return Try.failure(it) }.decodeToString().trim()
        return if (MediaType(mimetype) == MediaType.EPUB) {
            Try.success(Format(FormatSpecification(Specification.Zip, Specification.Epub), MediaType.EPUB, FileExtension("epub")))
        } else {
            Try.success(format)
        }
    }
}
