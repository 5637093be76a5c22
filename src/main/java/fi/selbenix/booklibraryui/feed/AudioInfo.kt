/*
 * Derives an item's media kind and track store kind from its kind string, and its audio items from
 * its audio.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.audiobooks.Kind

interface AudioInfo {
    val audio: AudioItems?
    val kindString: String?

    val audioItems: List<AudioItem>?
        get() = audio?.items

    /**
     * It is recomputed from kindString on each read.
     */
    val kind: MediaKind
        get() = MediaKind.fromString(kindString)

    // Albums and playlists both map to MUSIC.
    val trackStoreKind: Kind
        get() = when (kind) {
            // The when has no else, so a new MediaKind value must get a branch here.
            MediaKind.BOOK -> Kind.BOOK
            MediaKind.ALBUM, MediaKind.PLAYLIST -> Kind.MUSIC
            MediaKind.PODCAST -> Kind.PODCAST
        }
}
