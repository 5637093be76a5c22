/*
 * A position sync command that carries a single device key.
 */
package fi.selbenix.booklibraryui.position

data class UpdateDevice(
    val deviceKey: String,
) : PositionSyncCommand()
