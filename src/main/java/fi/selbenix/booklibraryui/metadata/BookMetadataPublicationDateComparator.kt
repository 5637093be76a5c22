/*
 * Orders book metadata newest first by latest publication date, breaking ties alphabetically.
 */
package fi.selbenix.booklibraryui.metadata

import java.util.Date

object BookMetadataPublicationDateComparator : java.util.Comparator<BookMetadata> {
    /**
     * Missing dates become the earliest possible Date, so undated books sort after all dated ones
     * and alphabetically among themselves.
     */
    private val distantPast = Date(Long.MIN_VALUE)

    override fun compare(lhs: BookMetadata, rhs: BookMetadata): Int {
        val lhsLatestPublicationDate = lhs.latestPublicationDate ?: distantPast
        val rhsLatestPublicationDate = rhs.latestPublicationDate ?: distantPast

        if (lhsLatestPublicationDate == rhsLatestPublicationDate) {
            return BookMetadataAlphabeticalComparator.compare(lhs, rhs)
        }

        // Sort from newest to oldest
        return rhsLatestPublicationDate.compareTo(lhsLatestPublicationDate)
    }
}
