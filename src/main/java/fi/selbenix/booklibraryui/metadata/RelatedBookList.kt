/*
 * Serializable list of related book Guids under a display name, read from the "display_name" key,
 * with each Guid encoded through GuidSerializer.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RelatedBookList(
    @SerialName("display_name")
    val displayName: String,
    val books: List<
        @Serializable(GuidSerializer::class)
        Guid
        >,
) : java.io.Serializable
