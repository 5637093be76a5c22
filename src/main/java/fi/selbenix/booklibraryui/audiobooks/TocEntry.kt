/*
 * Describes one table-of-contents track: its duration, labels, list index, guid, cover and offline
 * availability.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcelable

import fi.selbenix.common.Guid

import kotlinx.parcelize.Parcelize

import java.io.File
import java.net.URL

@Parcelize
data class TocEntry(
    val duration: Int,
    val title: String?,
    val artist: String?,
    val index: Int,
    val guid: Guid,
    val coverImageFile: File?,
    val coverImageUrl: URL?,
    val isAvailableOffline: Boolean
) : Parcelable {

    /**
     * Matches on guid, duration and index only, ignoring title, artist, covers and the offline
     * flag. A null entry never matches.
     */
    fun isSameEntry(entry: TocEntry?): Boolean {
        return entry != null
            && entry.guid == guid
            && entry.duration == duration
            && entry.index == index
    }
}
