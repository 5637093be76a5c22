/*
 * Reports playback state changes of a player; each State constant also carries titles and a
 * context, set through with() before it is passed on.
 */
package fi.selbenix.booklibraryui.audiobooks

interface PlayerEventListener {
    enum class State {
        PLAYING, PAUSED, STOPPED, NONE, UNKNOWN;

        var albumTitle: String? = null
            private set
        var trackTitle: String? = null
            private set
        var context: AudiobookPlayerStateContext? = null
            private set

        /**
         * Sets the titles and the context carried with this state.
         */
        fun with(albumTitle: String, trackTitle: String?, context: AudiobookPlayerStateContext?): State {
            // Each constant is one shared instance, so this overwrites the values seen by every
            // holder of it.
            this.albumTitle = albumTitle
            this.trackTitle = trackTitle
            this.context = context
            return this
        }
    }

    fun onPlaybackStateChanged(player: AudiobookPlayer, state: State)
}
