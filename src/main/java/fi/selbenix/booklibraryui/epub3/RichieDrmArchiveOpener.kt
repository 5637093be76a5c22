/*
 * Reads a DRM-encrypted EPUB zip by sniffing only. sniffOpen first opens the data as a plain zip.
 * It then wraps the container in RichieDrmZipContainer with the iv and key, and lets
 * RichieDrmSniffer pick the format from the wrapped container. open with a known format always
 * fails.
 */
package fi.selbenix.booklibraryui.epub3

import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.archive.ArchiveOpener
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.data.Readable
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.zip.ZipArchiveOpener

class RichieDrmArchiveOpener(
        private val iv: String,
        private val key: String
) : ArchiveOpener {

    // Opening with a known format is not supported; only sniffOpen is.
    override suspend fun open(format: Format, readable: Readable): Try<ContainerAsset, ArchiveOpener.OpenError> {
        return Try.failure(ArchiveOpener.OpenError.Reading(ReadError.UnsupportedOperation("")))
    }

    override suspend fun sniffOpen(readable: Readable): Try<ContainerAsset, ArchiveOpener.SniffOpenError> {

        val containerOpener = ZipArchiveOpener()
        // A zip-level failure is passed back unchanged.
        val containerResult = containerOpener.sniffOpen(readable)
        val containerAsset = when (containerResult) {
            is Try.Success -> containerResult.value
            is Try.Failure -> return Try.failure(containerResult.value)
        }

        val container = RichieDrmZipContainer(containerAsset.container, iv, key)

        val sniffer = RichieDrmSniffer()
        val format = when (val sniffResult = sniffer.sniffContainer(containerAsset.format, container)) {
            is Try.Success -> sniffResult.value
            is Try.Failure -> {
                // Sniffing failed, so the plain zip container is closed and the data is reported
                // as not recognized.
                containerAsset.container.close()
                return Try.failure(ArchiveOpener.SniffOpenError.NotRecognized)
            }
        }

        // The asset holds the wrapping container, so entries are read through
        // RichieDrmZipContainer with the iv and key.
        return Try.success(ContainerAsset(format, container))
    }
}
