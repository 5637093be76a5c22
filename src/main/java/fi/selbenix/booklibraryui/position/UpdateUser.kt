/*
 * A position sync command that carries a single user key.
 */
package fi.selbenix.booklibraryui.position

data class UpdateUser(
    val userKey: String,
) : PositionSyncCommand()
