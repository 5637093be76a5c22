/*
 * Finds the updated TOC entry matching an old one by guid, keeping its rank when the guid repeats;
 * with no old TOC, the first guid match wins.
 */
package fi.selbenix.booklibraryui.audiobooks

fun Toc?.findOldEntryFromUpdatedToc(newToc: Toc, oldTocEntry: TocEntry?): TocEntry? {
    this?.let {
        val oldPossibleIndexes: List<Int> = entries.mapIndexedNotNull { index, tocEntry -> index.takeIf { tocEntry.guid == oldTocEntry?.guid } }
        val updatedPossibleIndexes: List<Int> = newToc.entries.mapIndexedNotNull { index, tocEntry -> index.takeIf { tocEntry.guid == oldTocEntry?.guid } }
        val entry = when {
            updatedPossibleIndexes.size >= 2 -> {
                // Rank comes from the old entry's index among old matches: old [2, 5] with index 5
                // gives rank 1, so new [3, 7] yields 7; no rank gives the last match.
                val sameRankIndex: Int = updatedPossibleIndexes.getOrNull(oldPossibleIndexes.indexOf(oldTocEntry?.index ?: -1)) ?: updatedPossibleIndexes.lastOrNull() ?: -1
                newToc.entries[sameRankIndex]
            }
            updatedPossibleIndexes.size == 1 -> {
                newToc.entries[updatedPossibleIndexes[0]]
            }
            else -> {
                null
            }
        }
        if (entry != null) {
            return entry
        }
    }
    return newToc.entries.firstOrNull { it.guid == oldTocEntry?.guid }
}
