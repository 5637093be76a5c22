/*
 * Serializable composition: a name plus its list of CompositionMember entries.
 */
package fi.selbenix.booklibraryui.feed

import kotlinx.serialization.Serializable

@Serializable
data class CompositionDescription(
    val name: String,
    val members: List<CompositionMember>,
)
