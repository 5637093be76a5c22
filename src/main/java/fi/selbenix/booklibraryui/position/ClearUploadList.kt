package fi.selbenix.booklibraryui.position

/**
 * Drops the positions that the last upload sent.
 */
object ClearUploadList : PositionSyncCommand()
