/*
 * Parcelable markers for the phases of a track change or book completion.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
enum class AudiobookPlayerStateContext : Parcelable {
    TRACK_WILL_CHANGE,
    TRACK_DID_CHANGE,
    BOOK_WILL_COMPLETE,
    BOOK_DID_COMPLETE,
}
