/*
 * Holds a title and message text; kotlinx reads keys from the property names, which match Gson's
 * annotations.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class PushNotificationsPermissionRequest(
    @SerializedName("title")
    val title: String,
    @SerializedName("message")
    val message: String,
)
