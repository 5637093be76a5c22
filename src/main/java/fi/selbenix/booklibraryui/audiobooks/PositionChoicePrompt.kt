/*
 * Holds a saved and a synced Position, each with its elapsed value.
 */
package fi.selbenix.booklibraryui.audiobooks

data class PositionChoicePrompt(
    val saved: Position,
    val savedElapsed: Long,
    val synced: Position,
    val syncedElapsed: Long
)
