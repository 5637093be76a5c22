/*
 * Sealed root of the commands that position-sync effects send, such as UploadPositions.
 */
package fi.selbenix.booklibraryui.position

sealed class PositionSyncCommand
