/*
 * Pairs an identifier with its type, the type serialized under identifier_type.
 */
package fi.selbenix.booklibraryui.metadata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExternalId(
    @SerialName("identifier_type")
    val identifierType: String,
    val identifier: String,
) : java.io.Serializable
