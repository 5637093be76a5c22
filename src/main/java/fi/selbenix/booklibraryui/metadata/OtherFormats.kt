/*
 * Carries optional Guids of other formats, read from snake_case JSON keys through GuidSerializer
 * and also Java-serializable; each has-flag is true exactly when its matching Guid is non-null.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtherFormats(
    @SerialName("audiobook_id")
    @Serializable(GuidSerializer::class) val audiobookId: Guid?,
    @SerialName("epaper_id")
    @Serializable(GuidSerializer::class) val epaperId: Guid?,
    @SerialName("epub_id")
    @Serializable(GuidSerializer::class) val epubId: Guid?,
    @SerialName("epub3_id")
    @Serializable(GuidSerializer::class) val epub3Id: Guid?,
) : java.io.Serializable {
    val hasEpub: Boolean
        get() = epubId != null

    val hasEpub3: Boolean
        get() = epub3Id != null

    val hasEpaper: Boolean
        get() = epaperId != null

    val hasAudiobook: Boolean
        get() = audiobookId != null

    /**
     * True if at least one of the four Guids is present; false only when all four are null.
     */
    val hasOtherFormats: Boolean
        get() = hasEpub || hasEpub3 || hasEpaper || hasAudiobook
}
