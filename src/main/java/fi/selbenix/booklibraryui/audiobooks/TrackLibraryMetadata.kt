/*
 * Snapshot of the stored tracks and albums keyed by guid, whose keys are encoded through
 * GuidSerializer.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import kotlinx.serialization.Serializable

@Serializable
data class TrackLibraryMetadata(
    val tracks: Map<@Serializable(with = GuidSerializer::class) Guid, Track>,
    val albums: Map<@Serializable(with = GuidSerializer::class) Guid, Album>,
)
