package fi.selbenix.booklibraryui.position

/**
 * Forgets the user, the devices and all positions (on sign-out).
 */
object ClearUserState : PositionSyncCommand()
