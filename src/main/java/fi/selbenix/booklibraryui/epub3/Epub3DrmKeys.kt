/*
 * Holds an iv string and a key string as a serializable value.
 */
package fi.selbenix.booklibraryui.epub3

import kotlinx.serialization.Serializable

@Serializable
data class Epub3DrmKeys(val iv: String, val key: String)
