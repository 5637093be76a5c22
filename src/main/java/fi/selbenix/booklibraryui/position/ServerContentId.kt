/*
 * Content id paired with its media type, serialized by Gson as "id" and "type".
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import java.util.UUID

data class ServerContentId(
    @SerializedName("id")
    val id: UUID,
    @SerializedName("type")
    val mediaType: MediaType,
)
