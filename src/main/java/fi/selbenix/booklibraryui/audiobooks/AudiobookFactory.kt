/*
 * Builds audiobooks that share one track store and cover image store, either from an album's
 * tracks with saved state loaded, or empty by guid.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.common.Log

class AudiobookFactory(private val trackStore: TrackStore, private val coverImageStore: CoverImageStore) {

    /**
     * The album's guid becomes the audiobook's guid.
     */
    fun audiobookFromTracks(list: List<Track>, album: Album): Audiobook? {
        if (list.isEmpty()) {
            Log.warn { "No tracks given." }
            return null
        }
        val audiobook = Audiobook(album.guid, list, album, trackStore, coverImageStore)
        // Only this path loads saved state; newAudiobook leaves it unloaded.
        audiobook.loadState()
        return audiobook
    }

    fun newAudiobook(guid: Guid): Audiobook = Audiobook(guid, null, null, trackStore, coverImageStore)
}
