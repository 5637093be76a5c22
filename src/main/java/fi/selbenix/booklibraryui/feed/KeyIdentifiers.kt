/*
 * Carries an optional audio key identifier named AUDIO for kotlinx.serialization and Gson, and is
 * Java-serializable.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
data class KeyIdentifiers(
    @SerialName(value = "AUDIO")
    @SerializedName(value = "AUDIO")
    val audio: String?
) : java.io.Serializable
