package fi.selbenix.booklibraryui.audiobooks

/**
 * A class to hold the state of ingested analytics throughout the lifecycle of a player object.
 *
 * @property hasStartTime is true if the state was created with a non-negative start time
 * @property startTime The start time of the playback
 * @property timePlayed The accumulated play time
 */
data class PlayerAnalyticsState(
    var startTime: Int = -2,
    var timePlayed: Int = -2
) {
    /**
     * Computed once at construction, so later writes to startTime do not change it. The default of
     * -2 makes it false.
     */
    val hasStartTime = startTime >= 0
}
