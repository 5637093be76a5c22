/*
 * Keeps the reading list in private shared preferences as a set of GUID strings. The constructor
 * loads that set into an in-memory list. Each update writes the new GUIDs back and replaces the
 * in-memory list, which readingList returns; no empty-list placeholder is offered.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListItem
import fi.selbenix.common.Guid
import java.util.Date

class DefaultReadingListHost(context: Context) : ReadingListHost {
    private val preferences = context.getSharedPreferences("prefs_reading_list", Context.MODE_PRIVATE)
    private var readingList: ReadingList? = null

    init {
        val guidStrings = this.preferences.getStringSet("reading_list_guids", emptySet())
        val guids = guidStrings?.mapNotNull { Guid.newGuid(it) }
        if (guids != null) {
            val now = Date()
            // Only GUIDs are stored, so every loaded item gets the same load-time date; any string
            // for which Guid.newGuid returns null is dropped.
            val readingListItems = guids.map { ReadingListItem(it, now) }
            this.readingList = ReadingList(readingListItems)
        }
    }

    override fun emptyListPlaceholder(): ReadingListHost.EmptyListPlaceholderStrings? = null

    override fun onEmptyListPlaceholderButtonClicked() {
    }

    override fun onDidUpdateReadingList(newReadingList: ReadingList, oldReadingList: ReadingList?) {
        // Duplicate GUIDs collapse into one entry in the set.
        val guidStrings = newReadingList.bookGuids.map { it.toString() }.toSet()

        val editor = this.preferences.edit()
        editor.putStringSet("reading_list_guids", guidStrings)
        // apply writes to disk in the background, while the in-memory list changes at once.
        editor.apply()
        this.readingList = newReadingList
    }

    override fun readingList(): ReadingList? = this.readingList
}
