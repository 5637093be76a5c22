@file:JvmName("ReadingListSyncServiceKt")

package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.booklibraryui.model.ReadingList

/**
 * Applies the edits to the local items: adds activated items, drops removed ones, keeps the first
 * item per guid and sorts the result by guid.
 */
fun mergeReadingListEdits(edits: List<IdentifiedReadingListEdit>?, local: ReadingList?): List<ReadingListItem> {
    // With null edits both lists stay empty, so the local items are only filtered, deduplicated
    // and sorted.
    val newItems = edits.orEmpty()
        .filter { it.edit.newState == ReadingListEdit.NewState.ACTIVE }
        .map { ReadingListItem(it.edit.contentGuid, it.edit.changedAt) }
    val removedContentGuids = edits.orEmpty()
        .filter { it.edit.newState == ReadingListEdit.NewState.REMOVED }
        .map { it.edit.contentGuid }
    // A null local list or null items gives an empty result, and any activated edits are discarded
    // with it.
    val localItems = local?.items ?: return emptyList()
    // Local items come before edited ones, so on a duplicate guid the local entry and its
    // timestamp win over the edit's. Removal beats activation: a guid with both an ACTIVE and a
    // REMOVED edit is dropped, whatever the edit order.
    return (localItems + newItems)
        .filter { !removedContentGuids.contains(it.guid) }
        .distinctBy { it.guid }
        // Guids are compared by their toString text, so the order is lexicographic. For example,
        // "10" sorts before "9".
        .sortedWith { first, second -> first.guid.toString().compareTo(second.guid.toString()) }
}
