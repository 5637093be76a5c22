/*
 * Records one reading-list change: which content it affects, whether that content became active or
 * removed, and when.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.common.Guid

import java.util.Date

data class ReadingListEdit(val contentGuid: Guid, val newState: NewState, val changedAt: Date = Date()) {
    enum class NewState {
        ACTIVE,
        REMOVED,
    }
}
