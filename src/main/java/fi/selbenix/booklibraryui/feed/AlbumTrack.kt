/*
 * Serializable pairing of an audio item with the guid of its album.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import kotlinx.serialization.Serializable

@Serializable
data class AlbumTrack(
    val audioItem: AudioItem,
    @Serializable(with = GuidSerializer::class) val albumGuid: Guid
)
