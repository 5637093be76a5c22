/*
 * Holds one audiobook track's metadata and audio asset, readable by both kotlinx.serialization and
 * Gson. Album membership may arrive as a set under "albumGuids" or as a single guid under
 * "albumGuid", and the albumGuids getter merges the two.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import fi.selbenix.common.OptionalUrlSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.net.URL

/**
 * The album fields carry both SerialName and SerializedName, so either library maps the same JSON
 * keys.
 */
@Serializable
data class Track(
    @Serializable(with = GuidSerializer::class)
    val guid: Guid,
    val title: String?,
    val artist: String,
    val byteLength: Long,
    val duration: Int,
    val kind: Kind,
    val version: Int,
    @Serializable(with = OptionalUrlSerializer::class)
    val coverImageUrl: URL?,
    @SerialName("albumGuids")
    @SerializedName("albumGuids")
    private var baseAlbumGuids: Set<@Serializable(with = GuidSerializer::class) Guid>?,
    @SerialName("albumGuid")
    @SerializedName("albumGuid")
    private val _albumGuid: @Serializable(with = GuidSerializer::class) Guid? = null,
    val audioAsset: AudioAsset
) {
    // Falls back to the single album guid when no set is present, and caches the result.
    val albumGuids: Set<Guid>
        get() {
            // A stored set wins over _albumGuid, even when that set is empty.
            return baseAlbumGuids ?: run {
                // With no set and _albumGuid = g, the result is {g}; with both absent, it is an
                // empty set.
                _albumGuid?.let {
                    setOf(it)
                } ?: emptySet<Guid>()
            }.also { baseAlbumGuids = it }
        }
}
