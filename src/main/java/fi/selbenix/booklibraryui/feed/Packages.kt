/*
 * Holds two optional audio asset variants under JSON keys shared by Gson and
 * kotlinx.serialization, and exposes one preferred asset.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Packages(
    @SerializedName("richie-multi-1")
    @SerialName("richie-multi-1")
    val drmAsset: AudioAsset?,

    @SerializedName("richie-clear-1")
    @SerialName("richie-clear-1")
    val clearAsset: AudioAsset?
) : java.io.Serializable {
    /**
     * Prefers drmAsset and falls back to clearAsset, so the result is null only when both are
     * absent.
     */
    val asset: AudioAsset? get() = drmAsset ?: clearAsset
}
