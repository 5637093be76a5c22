/*
 * Describes an alert read from config data: a title, buttons that may link to a URL, an optional
 * identifier, maximum version and modified date. Each renamed field carries the same key for both
 * Gson and kotlinx.serialization, and the raw nag type string stays private, mapped to an enum on
 * each read.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.DateSerializer
import fi.selbenix.common.Log
import fi.selbenix.common.OptionalUrlSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.net.URL
import java.util.Date

@Serializable
data class AlertDescription(
    @SerializedName("title")
    val title: String,
    @SerializedName("buttons")
    val buttons: List<Button>,
    @SerializedName("identifier")
    val identifier: String?,
    @SerializedName("max_version")
    @SerialName("max_version")
    val maxVersion: Int?,
    @SerializedName("nag_type")
    @SerialName("nag_type")
    private val _nagType: String,
    @SerializedName("modified")
    @Serializable(DateSerializer::class)
    val modified: Date?
) {
    @Serializable
    data class Button(
        @SerializedName("title")
        val title: String,
        @SerializedName("actionURL")
        @SerialName("actionURL")
        @Serializable(OptionalUrlSerializer::class)
        val actionUrl: URL?
    )

    /**
     * The mapping runs again on every access, so an unrecognized stored value logs a warning each
     * time it is read.
     */
    val nagType: NagType
        get() = NagType.fromString(_nagType)

    enum class NagType {
        ALWAYS,
        ALWAYS_QUIT,
        ONCE;

        companion object {
            /**
             * Matching is exact and case-sensitive, so "ONCE" or "Always" reach the fallback
             * branch; any unknown value, such as "never", yields ONCE instead of failing.
             */
            fun fromString(string: String): NagType {
                return when (string) {
                    "always_quit" -> ALWAYS_QUIT
                    "always" -> ALWAYS
                    "once" -> ONCE
                    else -> {
                        Log.warn { "unknown nag type: $string" }
                        ONCE
                    }
                }
            }
        }
    }
}
