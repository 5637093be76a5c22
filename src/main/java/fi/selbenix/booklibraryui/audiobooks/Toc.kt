/*
 * Holds an audiobook's table of contents: its entries, info and cover, made Parcelable with
 * @Parcelize.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

import java.io.File
import java.net.URL

@Parcelize
data class Toc(
    val guidString: String,
    val coverImageFile: File?,
    val coverImageUrl: URL?,
    val info: AudiobookInfo,
    val entries: List<TocEntry>
) : Parcelable {
    /**
     * Returns the list position of the first entry that matches by isSameEntry. A null entry or no
     * match gives -1.
     */
    fun indexOf(entry: TocEntry?): Int {
        return entries.withIndex().find { it.value.isSameEntry(entry) }?.index ?: -1
    }

    /**
     * Uses the entry's own index field, not where it sits in the list. Index 3 gives entries[4],
     * and the last entry gives null.
     */
    fun nextTocEntry(tocEntry: TocEntry): TocEntry? {
        return entries.getOrNull(tocEntry.index.inc())
    }
}
