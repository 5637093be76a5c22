/*
 * Request body listing book guids, named book_guids for both kotlinx serialization and Gson.
 */
package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each guid is encoded through GuidSerializer.
 */
@Serializable
data class MultiMetadataDownloadRequest(@SerialName("book_guids") @SerializedName("book_guids") val guids: Collection<@Serializable(with = GuidSerializer::class) Guid>)
