/*
 * Request body for track metadata, sending the GUID list under track_guids.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid

@Suppress("ConstructorParameterNaming")
data class TrackMetadataBody(@SerializedName("track_guids") val trackGuids: List<Guid>)
