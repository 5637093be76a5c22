/*
 * Wrapper written as one JSON file per track; its version defaults to 1.
 */
package fi.selbenix.booklibraryui.audiobooks

import kotlinx.serialization.Serializable

@Serializable
data class TrackMetadata(
    val track: Track,
    val version: Int = 1,
)
