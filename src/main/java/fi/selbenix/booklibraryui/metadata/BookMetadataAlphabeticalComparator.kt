/*
 * Orders book metadata by case-insensitive title, then by case-insensitive author or artist when
 * titles tie.
 */
package fi.selbenix.booklibraryui.metadata

import java.util.Locale

object BookMetadataAlphabeticalComparator : java.util.Comparator<BookMetadata> {

    override fun compare(lhs: BookMetadata, rhs: BookMetadata): Int {
        // Locale.ROOT keeps lowercasing the same on every device locale, while the comparison
        // itself is plain String order, not locale collation.
        val lhsTitle = lhs.title.lowercase(Locale.ROOT)
        val rhsTitle = rhs.title.lowercase(Locale.ROOT)

        val titleComparisonResult = lhsTitle.compareTo(rhsTitle)
        if (lhsTitle != rhsTitle) {
            return titleComparisonResult
        }

        val lhsSecondary = lhs.authorOrArtist?.lowercase(Locale.ROOT)
        val rhsSecondary = rhs.authorOrArtist?.lowercase(Locale.ROOT)

        // Equal titles fall back to author or artist only when both have one.
        if (lhsSecondary != null && rhsSecondary != null) {
            return lhsSecondary.compareTo(rhsSecondary)
        }
        // The titles match after lowercasing, so this returns 0: for example, "Dune" with no
        // author ties with "dune" by anyone.
        return titleComparisonResult
    }
}
