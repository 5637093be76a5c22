/*
 * A position upload serialised with Gson: the annotations map fields to snake_case JSON keys, so
 * contentId goes out as "content_key".
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName

data class UploadablePosition(
    @SerializedName("device_key")
    val deviceKey: String,
    @SerializedName("content_key")
    val contentId: ServerContentId,
    val position: Position,
    @SerializedName("user_key")
    val userKey: String,
)
