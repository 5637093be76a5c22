/*
 * Groups reading-list edits with a reference time supplied by the caller.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import java.util.Date

data class ReadingListEdits(val edits: List<ReadingListEdit>, val currentTime: Date)
