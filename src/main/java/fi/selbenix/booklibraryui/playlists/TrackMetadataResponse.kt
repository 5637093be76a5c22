/*
 * Gson target for track metadata replies, reading the tracks from data.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.feed.AudioItem

data class TrackMetadataResponse(@SerializedName("data") val tracks: List<AudioItem>)
