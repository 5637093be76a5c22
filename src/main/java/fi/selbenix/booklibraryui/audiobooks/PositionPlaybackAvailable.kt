/*
 * Playback info that can play, carrying total and track durations.
 */
package fi.selbenix.booklibraryui.audiobooks

data class PositionPlaybackAvailable(val totalDuration: Long, val trackDuration: Long) :
    PositionPlaybackInfo() {
    override val canPlay: Boolean
        get() = true
}
