/*
 * Serializable item holding only an id, so a Set<ListAPIItem> drops duplicate ids.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
data class ListAPIItem(val id: String)
