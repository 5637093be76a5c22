/*
 * Holds composition members and string-keyed book lists from the members and book_lists JSON keys;
 * either may be null.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.feed.CompositionMember
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Related(
    @SerialName("members")
    val members: List<CompositionMember>?,
    @SerialName("book_lists")
    val bookLists: Map<String, RelatedBookList>?,
) : java.io.Serializable
