package fi.selbenix.booklibraryui.position

/**
 * Fetches the positions of every device from the server.
 */
object ReadFromServer : PositionSyncCommand()
