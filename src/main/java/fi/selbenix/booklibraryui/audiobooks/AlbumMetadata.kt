/*
 * Pairs a serializable Album with a version number.
 */
package fi.selbenix.booklibraryui.audiobooks

import kotlinx.serialization.Serializable

/**
 * A version missing from the input decodes as 1.
 */
@Serializable
data class AlbumMetadata(
    val album: Album, val version: Int = 1
)
