/*
 * Decides which read and listen buttons a list row shows. Shared book metadata and podcast
 * episodes show at most one button of each pair, picking the on-disk or the normal variant for
 * each available book type. Playlists show only the listen button, and other metadata types leave
 * the buttons untouched. A false text flag hides all of them. Buttons are found by id in the row
 * and must exist, because each lookup uses !!.
 */
package fi.selbenix.booklibraryui

import android.view.View
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.fragments.details.isBookTypeAvailable
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.audioLibraryEntry
import fi.selbenix.booklibraryui.library.isTextOnDisk
import fi.selbenix.booklibraryui.library.textLibraryEntry
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid

internal fun setBookListItemButtonStates(metadata: Metadata, bookLibraryEntries: Map<Guid, BookLibraryEntry>, view: View, text: Boolean) {
    if (metadata is SharedBookMetadata || metadata is PodcastEpisode) {
        setBookLibraryEntryItemButtonStates(metadata, bookLibraryEntries, view, text)
    } else if (metadata is PlaylistResponse) {
        setPlaylistItemButtonStates(view, text)
    }
}

private fun setBookLibraryEntryItemButtonStates(metadata: Metadata, bookLibraryEntries: Map<Guid, BookLibraryEntry>, item: View, text: Boolean) {
    // Read disk button
    val readDiskButton: View = item.findViewById<View>(R.id.bookListReadDiskButton)!!
    val readButton: View = item.findViewById<View>(R.id.bookListReadButton)!!
    // For example, with text available and its library entry on disk, only the read disk button
    // shows. Without text availability, or with the flag off, both read buttons are hidden.
    if (isBookTypeAvailable(BookType.Text, metadata) && text) {
        if (isTextOnDisk(metadata.textLibraryEntry(bookLibraryEntries), metadata)) {
            readDiskButton.visibility = View.VISIBLE
            readButton.visibility = View.GONE
        } else {
            readDiskButton.visibility = View.GONE
            readButton.visibility = View.VISIBLE
        }
    } else {
        readDiskButton.visibility = View.GONE
        readButton.visibility = View.GONE
    }

    // Listen disk button
    val listenDiskButton: View = item.findViewById<View>(R.id.bookListListenDiskButton)!!
    val listenButton: View = item.findViewById<View>(R.id.bookListListenButton)!!
    if (isBookTypeAvailable(BookType.Audio, metadata) && text) {
        // A missing audio entry passes a null state to the on-disk check.
        if (BookLibraryEntry.isOnDisk(metadata.audioLibraryEntry(bookLibraryEntries)?.audiobookState)) {
            listenDiskButton.visibility = View.VISIBLE
            listenButton.visibility = View.GONE
        } else {
            listenDiskButton.visibility = View.GONE
            listenButton.visibility = View.VISIBLE
        }
    } else {
        listenDiskButton.visibility = View.GONE
        listenButton.visibility = View.GONE
    }
}

private fun setPlaylistItemButtonStates(item: View, text: Boolean) {
    item.findViewById<View>(R.id.bookListReadDiskButton)!!.visibility = View.GONE
    item.findViewById<View>(R.id.bookListReadButton)!!.visibility = View.GONE
    item.findViewById<View>(R.id.bookListListenDiskButton)!!.visibility = View.GONE
    // The listen button is the only one a playlist can show.
    item.findViewById<View>(R.id.bookListListenButton)!!.visibility =
        if (text) View.VISIBLE else View.GONE
}
