package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.common.Guid

/**
 * deviceId may be null; fraction is passed alongside the position.
 */
data class PositionUpdate(
    val continuousUpdates: Boolean,
    val callback: (guid: Guid, position: Position, fraction: Double, deviceId: String?) -> Unit,
)
