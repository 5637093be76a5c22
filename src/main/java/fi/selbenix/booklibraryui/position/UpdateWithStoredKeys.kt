/*
 * A sync command carrying a map of device keys to apply.
 */
package fi.selbenix.booklibraryui.position

data class UpdateWithStoredKeys(
    val deviceKeys: Map<String, String>,
) : PositionSyncCommand()
