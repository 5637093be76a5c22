/*
 * Describes a notification topic readable by both Gson and kotlinx.serialization, with auto_enable
 * mapped explicitly for each.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class PushNotificationTopic(
    @SerializedName("id")
    val id: String,
    @SerializedName("auto_enable")
    @SerialName("auto_enable")
    private val _autoEnable: Boolean? = false,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("description")
    val description: String? = null,
) {
    /**
     * An explicit JSON null leaves the backing field null; this getter reports false instead.
     */
    val autoEnable: Boolean
        get() = _autoEnable ?: false
}
