/*
 * Module-internal serializable wrapper whose data field holds one CompositionModel.
 */
package fi.selbenix.booklibraryui.feed

import kotlinx.serialization.Serializable

@Serializable
internal data class CompositionFeed(
    val data: CompositionModel,
)
