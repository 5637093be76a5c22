package fi.selbenix.booklibraryui.audiobooks;

import fi.selbenix.common.Guid;
import fi.selbenix.common.Log;

import java.util.List;

public final class AudiobookFactory {
    private final CoverImageStore coverImageStore;
    private final TrackStore trackStore;

    public AudiobookFactory(TrackStore trackStore, CoverImageStore coverImageStore) {
        this.trackStore = trackStore;
        this.coverImageStore = coverImageStore;
    }

    /**
     * Returns null for an empty track list. Otherwise the book takes its guid from the album and
     * loads its saved state before it is returned.
     */
    public final Audiobook audiobookFromTracks(List<Track> list, Album album) {
        if (list.isEmpty()) {
            Log.warn(() -> "No tracks given.");
            return null;
        }
        Audiobook audiobook = new Audiobook(album.getGuid(), list, album, this.trackStore, this.coverImageStore);
        audiobook.loadState$booklibraryui_release();
        return audiobook;
    }

    /**
     * Only the guid is set here. Tracks and album are null and no saved state is loaded.
     */
    public final Audiobook newAudiobook(Guid guid) {
        return new Audiobook(guid, null, null, this.trackStore, this.coverImageStore);
    }
}
