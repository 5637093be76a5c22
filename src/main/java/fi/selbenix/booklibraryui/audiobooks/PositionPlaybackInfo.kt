/*
 * Sealed base for playback info; canPlay is false unless a subclass overrides it.
 */
package fi.selbenix.booklibraryui.audiobooks

sealed class PositionPlaybackInfo {
    open val canPlay: Boolean = false
}
