/*
 * Gson target for a playback endpoint body holding one url field.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.gson.annotations.SerializedName
import java.net.URL

public data class PlaybackUrlResponse(
    @SerializedName("url")
    public val url: URL,
)
