/*
 * Serializable map from list id to that list's items; an unknown id gives an empty list rather
 * than null.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
data class ListAPIData(val data: Map<String, List<ListAPIItem>>) {
    fun mapToItem(listId: String): List<ListAPIItem> = data[listId] ?: emptyList()
}
