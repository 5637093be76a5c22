/*
 * Reading-list entry whose JSON field names are contentGuid and addedAt; new stamps it with the
 * current time.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.Guid

import java.util.Date

data class ReadingListItem(
    @SerializedName("contentGuid")
    val guid: Guid,
    @SerializedName("addedAt")
    val addDate: Date
) {
    companion object {
        internal fun new(guid: Guid) = ReadingListItem(guid, Date())
    }
}
