package fi.selbenix.booklibraryui.position

/**
 * Uploads the local positions that wait for upload.
 */
object UploadPositions : PositionSyncCommand()
