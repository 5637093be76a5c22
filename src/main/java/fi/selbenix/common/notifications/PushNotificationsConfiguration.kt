/*
 * Holds push notification settings that both kotlinx.serialization and Gson can read, with paired
 * annotations that map each property to one snake_case key. The topics and the permission request
 * nest their own serializable types.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.UrlSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.net.URL

/**
 * topics has only Gson's annotation, and kotlinx falls back to the property name, which is the
 * same key.
 */
@Serializable
data class PushNotificationsConfiguration(
    @SerialName("push_app_id")
    @SerializedName("push_app_id")
    val appId: String,
    @SerialName("registration_url")
    @SerializedName("registration_url")
    @Serializable(with = UrlSerializer::class)
    val registrationUrl: URL,
    @SerialName("topics_description")
    @SerializedName("topics_description")
    val topicsDescription: String,
    @SerialName("topics_title")
    @SerializedName("topics_title")
    val topicsTitle: String?,
    @SerializedName("topics")
    val topics: List<PushNotificationTopic>,
    @SerialName("permission_request")
    @SerializedName("permission_request")
    val permissionRequest: PushNotificationsPermissionRequest?,
)
