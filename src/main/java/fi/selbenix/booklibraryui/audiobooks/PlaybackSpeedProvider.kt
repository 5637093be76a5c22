/*
 * Holds the fixed, ascending list of playback speeds, from 0.5x to 2x, and the one used by
 * default.
 */
package fi.selbenix.booklibraryui.audiobooks

object PlaybackSpeedProvider {
    /**
     * Each entry's first argument equals its list index, so entries must stay in order.
     */
    val speeds: List<PlaybackSpeed> = listOf(
        PlaybackSpeed(0, 0.5f, "0.5x"),
        PlaybackSpeed(1, 0.75f, "0.75x"),
        PlaybackSpeed(2, 1.0f, "1x"),
        PlaybackSpeed(3, 1.1f, "1.1x"),
        PlaybackSpeed(4, 1.25f, "1.25x"),
        PlaybackSpeed(5, 1.5f, "1.5x"),
        PlaybackSpeed(6, 1.75f, "1.75x"),
        PlaybackSpeed(7, 2.0f, "2x"),
    )

    /**
     * Index 2 is 1.0x, so inserting earlier shifts the default.
     */
    val default: PlaybackSpeed = speeds[2]
}
