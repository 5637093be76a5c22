/*
 * Holds titled book groups, and each Item becomes one horizontal list.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.metadata.Metadata

data class RelatedViewModel(val items: List<Item>) {
    data class Item(
        val displayName: String,
        val books: List<Metadata>,
    )
}
