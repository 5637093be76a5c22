/*
 * Wraps the list found under the items key; it is nullable.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable
import java.io.Serializable as JavaSerializable

@Serializable
data class AudioItems(
    @SerializedName("items") val items: List<AudioItem>?
) : JavaSerializable
