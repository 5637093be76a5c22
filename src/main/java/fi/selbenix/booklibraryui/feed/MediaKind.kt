/*
 * Maps each media kind to and from its wire string, so any value from stringValue comes back
 * unchanged through fromString.
 */
package fi.selbenix.booklibraryui.feed

enum class MediaKind {

    BOOK, ALBUM, PLAYLIST, PODCAST;

    fun stringValue(): String = when (this) {
        BOOK -> "book"
        ALBUM -> "album"
        PLAYLIST -> "playlist"
        PODCAST -> "podcast_episode"
    }

    companion object {

        /**
         * A null or unrecognised string falls back to BOOK, and that fallback is also how "book"
         * is matched.
         */
        internal fun fromString(string: String?): MediaKind = when (string) {
            "album" -> ALBUM
            "playlist" -> PLAYLIST
            "podcast_episode" -> PODCAST
            else -> BOOK
        }
    }
}
