/*
 * Holds the content to save for a playlist: track ids, name, optional description and cover image,
 * and the revision being replaced. Gson writes coverImageUrl under the key coverImageURL.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import java.net.URL

data class PlaylistEdit(
    val tracks: List<Guid>,
    val name: String,
    val description: String?,
    @SerializedName("coverImageURL") val coverImageUrl: URL?,
    val previousRevision: Int?
) {
    internal companion object {
        /**
         * Builds an edit for a playlist that is not yet saved, so previousRevision is null.
         */
        fun new(
            tracks: List<Guid>,
            name: String,
            description: String? = null,
            coverImageURL: URL? = null
        ): PlaylistEdit =
            PlaylistEdit(
                tracks,
                name,
                description,
                coverImageURL,
                null
            )

        /**
         * Builds an edit of an existing playlist that carries the revision it is based on.
         */
        fun edit(
            tracks: List<Guid>,
            name: String,
            previousRevision: Int,
            description: String? = null,
            coverImageURL: URL? = null
        ): PlaylistEdit =
            PlaylistEdit(
                tracks,
                name,
                description,
                coverImageURL,
                previousRevision
            )
    }
}
