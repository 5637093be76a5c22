package fi.selbenix.booklibraryui.position

/**
 * Loads the stored keys and positions, then registers the user and this device.
 */
object LoadLocalStateAndRegisterUser : PositionSyncCommand()
