/*
 * Command carrying a throwable, which the reducer only logs as a warning.
 */
package fi.selbenix.booklibraryui.position

data class ReportError(
    val error: Throwable,
) : PositionSyncCommand()
