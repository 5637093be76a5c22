/*
 * Serializable named list of books, each stored as a Guid through GuidSerializer.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON uses the key display_name for displayName, which may be null.
 */
@Serializable
data class BookList(
    val name: String,
    @SerialName("display_name") val displayName: String?,
    val books: List<@Serializable(with = GuidSerializer::class) Guid>,
)
