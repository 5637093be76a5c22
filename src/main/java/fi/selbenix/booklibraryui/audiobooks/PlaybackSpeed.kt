/*
 * Pairs a playback speed's ordinal with its float and string forms.
 */
package fi.selbenix.booklibraryui.audiobooks

data class PlaybackSpeed(
    val ordinal: Int,
    val floatValue: Float,
    val stringValue: String,
)
