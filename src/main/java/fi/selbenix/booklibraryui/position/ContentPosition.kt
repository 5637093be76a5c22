/*
 * One device's saved position for a content item, read from JSON with snake_case keys, with time
 * as a Date.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import java.util.Date

data class ContentPosition(
    @SerializedName("content_key") val serverContentId: ServerContentId,
    @SerializedName("device_key") val deviceKey: String,
    @SerializedName("device_name") val deviceName: String,
    val position: Position,
    val time: Date,
)
