/*
 * Holds one audio item's metadata so it can be read from JSON by either Gson or
 * kotlinx.serialization, with the underscored keys mapped for both, and passed on as a Java
 * Serializable. Under kotlinx.serialization, duration goes through LenientIntSerializer and guid
 * through GuidSerializer. Every field is nullable.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import fi.selbenix.common.LenientIntSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.Serializable as JavaSerializable

/**
 * Container for the audio item metadata.
 */
@Serializable
data class AudioItem(
    @SerializedName("title") val title: String?,
    @SerializedName("artist") val artist: String?,
    @SerializedName("length") val length: Long?,
    @SerializedName("duration") @Serializable(with = LenientIntSerializer::class) val duration: Int?,
    @SerializedName("guid") @Serializable(with = GuidSerializer::class) val guid: Guid?,
    @SerializedName("composed_by") @SerialName("composed_by") val composedBy: String?,
    @SerializedName("lyrics_by") @SerialName("lyrics_by") val lyricsBy: String?,
    @SerializedName("arranged_by") @SerialName("arranged_by") val arrangedBy: String?,
    @SerializedName("pkgs") @SerialName("pkgs") val packages: Packages?
) : JavaSerializable {
    /**
     * Null whenever packages is null.
     */
    val audioAsset: AudioAsset? get() = packages?.asset
}
