/*
 * Describes one audio file from the feed, mapped from the same snake_case JSON keys under both
 * Gson and kotlinx.serialization, and derives DRM status, whole-number duration and format from
 * the raw fields.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import fi.selbenix.common.UrlSerializer
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Also implements java.io.Serializable, so the whole record can be passed around as a
 * Java-serialized object.
 */
@Serializable
public data class AudioAsset(
    @SerializedName("asset_id")
    @SerialName("asset_id")
    @Serializable(with = GuidSerializer::class)
    val assetId: Guid?,

    @SerializedName("key_ids")
    @SerialName("key_ids")
    val keyIds: KeyIdentifiers?,

    @SerializedName("url")
    @Serializable(with = UrlSerializer::class)
    val url: URL,

    @SerializedName("duration")
    @SerialName("duration")
    private val _duration: Double,

    @SerializedName("length")
    @SerialName("length")
    val byteLength: Long,

    @SerializedName("audio_format")
    @SerialName("audio_format")
    private val _audioFormat: Int?,
) : java.io.Serializable {
    /**
     * True only when keyIds is present and carries an audio key id.
     */
    val hasDrm: Boolean
        get() = audioKeyId != null

    val audioKeyId: String?
        get() = keyIds?.audio

    /**
     * Truncates toward zero, so 12.9 becomes 12.
     */
    val duration: Int
        get() = _duration.toInt()

    // Index into AudioFormat entries; DASH when absent
    val audioFormat: AudioFormat
        get() = _audioFormat?.let { index ->
                AudioFormat.entries[index]
        } ?: AudioFormat.DASH
}
