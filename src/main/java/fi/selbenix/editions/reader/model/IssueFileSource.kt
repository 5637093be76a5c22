/*
 * Reads files from an issue's contents, either out of a tar archive via its TarIndex or from the
 * plain directory on disk. When a TarIndex is given, every lookup goes through its entries map and
 * the directory is not consulted at all. Being Parcelable, the source can be handed between
 * Android components.
 */
package fi.selbenix.editions.reader.model

import android.os.Parcelable

import io.sentry.instrumentation.file.SentryFileInputStream

import fi.selbenix.editions.reader.loading.TarIndex

import kotlinx.parcelize.Parcelize

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

@Parcelize
class IssueFileSource @JvmOverloads constructor(
   val issueContentsDir: File,
   private val tarIndex: TarIndex? = null
) : Parcelable {

   fun fileExists(filePath: String): Boolean =
       if (tarIndex != null) {
            // A path counts as present only if it is an exact key in the tar entries.
            tarIndex.entries[filePath] != null
       } else {
            issueContentsDir.resolve(filePath).exists()
       }

   fun fileStream(filePath: String): InputStream? =
       if (tarIndex != null) {
            // Returns null for a path not in the archive instead of throwing.
            tarIndex.entries[filePath]?.let(tarIndex::entryStream)
       } else {
            with(issueContentsDir.resolve(filePath)) {
                // Wraps the file stream for Sentry file I/O instrumentation; a missing file throws
                // from FileInputStream rather than returning null.
                SentryFileInputStream.Factory.create(FileInputStream(this), this)
            }
       }
}
