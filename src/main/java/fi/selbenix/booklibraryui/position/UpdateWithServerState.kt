/*
 * A sync command carrying server state plus its raw JSON text, which may be null.
 */
package fi.selbenix.booklibraryui.position

data class UpdateWithServerState(
    val serverState: ServerState,
    val serverStateJson: String?,
) : PositionSyncCommand()
