/*
 * Holds a reading list stored either as items or as bare Guids, and builds whichever form is
 * missing from the other on first read, caching the result.
 */
package fi.selbenix.booklibraryui.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListItem
import fi.selbenix.common.Guid
import java.util.Date

data class ReadingList(
    private var _items: List<ReadingListItem>?,
    private @SerializedName("bookGuids") var _bookGuids: List<Guid>? = null,
) {
    val bookGuids: List<Guid>
        get() = _bookGuids ?: _items?.map { it.guid }.orEmpty().also { _bookGuids = it }

    val items: List<ReadingListItem>
        get() = _items ?: run {
            // Items rebuilt from bare Guids all share this one timestamp, taken on the first read
            // of items.
            val now = Date()
            _bookGuids?.map { ReadingListItem(it, now) }.orEmpty().also { _items = it }
        }
}
