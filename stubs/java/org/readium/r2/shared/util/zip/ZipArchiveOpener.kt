// Stand-in for the Readium toolkit (not served by any registry): opens a ZIP archive into a container of its entries.
package org.readium.r2.shared.util.zip

import org.readium.r2.shared.util.FileExtension
import org.readium.r2.shared.util.RelativeUrl
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.archive.ArchiveOpener
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.data.Readable
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.format.FormatSpecification
import org.readium.r2.shared.util.format.Specification
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.BytesResource
import org.readium.r2.shared.util.resource.Resource
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.zip.ZipInputStream

/** Reads a ZIP archive's entries into memory; each entry is a resource. */
class ZipArchiveOpener : ArchiveOpener {
    override suspend fun open(format: Format, readable: Readable): Try<ContainerAsset, ArchiveOpener.OpenError> =
        when (val result = sniffOpen(readable)) {
            is Try.Success -> Try.success(ContainerAsset(format, result.value.container))
            is Try.Failure -> when (val error = result.value) {
                is ArchiveOpener.SniffOpenError.Reading -> Try.failure(ArchiveOpener.OpenError.Reading(error.cause as ReadError))
                ArchiveOpener.SniffOpenError.NotRecognized -> Try.failure(ArchiveOpener.OpenError.FormatNotSupported(format))
            }
        }

    override suspend fun sniffOpen(readable: Readable): Try<ContainerAsset, ArchiveOpener.SniffOpenError> {
        val bytes = readable.read().getOrElse { return Try.failure(ArchiveOpener.SniffOpenError.Reading(it)) }
        // A ZIP starts with a local file header "PK\u0003\u0004".
        if (bytes.size < 4 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte() || bytes[2] != 3.toByte() || bytes[3] != 4.toByte()) {
            return Try.failure(ArchiveOpener.SniffOpenError.NotRecognized)
        }
        val entries = LinkedHashMap<Url, ByteArray>()
        try {
            // Every entry is unpacked up front, so the archive costs its full unpacked size in
            // memory. Readium's ZIP opener instead reads entries from the archive when they are
            // asked for.
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (!entry.isDirectory) {
                        RelativeUrl(entry.name)?.let { entries[it] = zip.readBytes() }
                    }
                }
            }
        } catch (e: IOException) {
            return Try.failure(ArchiveOpener.SniffOpenError.Reading(ReadError.Decoding(e)))
        }
        val format = Format(FormatSpecification(Specification.Zip), MediaType.ZIP, FileExtension("zip"))
        return Try.success(ContainerAsset(format, ZipContainer(entries)))
    }
}

private class ZipContainer(private val files: Map<Url, ByteArray>) : Container<Resource> {
    override val entries: Set<Url> get() = files.keys

    override fun get(url: Url): Resource? =
        files.entries.firstOrNull { it.key.isEquivalent(url) }?.let { BytesResource(it.value) }

    override fun close() = Unit
}
