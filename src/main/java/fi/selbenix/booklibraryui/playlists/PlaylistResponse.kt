/*
 * Describes a playlist as received from JSON and presents it through the Metadata interface, so
 * playlists can be handled alongside other media items. Gson fills the fields, mapping the JSON
 * keys "coverImageURL" and "playlistId" onto coverUrl and guid. The interface members that only
 * suit books get fixed values.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date
import java.util.UUID

data class PlaylistResponse(
        val tracks: List<Guid>,
        val name: String,
        override val description: String?,
        @SerializedName("coverImageURL") override val coverUrl: URL?,
        @SerializedName("playlistId") override val guid: Guid,
        val revision: Int,
        val editable: Boolean,
        val changedAt: Date,
        override val isMusic: Boolean = true,
        override val isFreelyAvailable: Boolean = false,
        override val audioDuration: Int? = null,
        override val isPodcast: Boolean = false
) : Metadata {

    override val authorOrArtist: String?
        get() = null

    override val publicationDate: Date?
        get() = null

    /**
     * The title comes straight from the playlist name.
     */
    override val title: String
        get() = name

    /**
     * With no dimensions known, both cover sizes report 0.
     */
    override val coverHeight: Int
        get() = 0

    override val coverWidth: Int
        get() = 0

    override val hasEpub: Boolean
        get() = false

    override val hasEpub3: Boolean
        get() = false

    override val hasAudiobook: Boolean
        get() = false

    /**
     * Only hasAudio is true: every other format flag is false, so playlists count as audio
     * content.
     */
    override val hasAudio: Boolean
        get() = true

    override val hasEdition: Boolean
        get() = false

    override val kind: MediaKind
        get() = MediaKind.PLAYLIST

    companion object {

        /**
         * Builds a new, editable playlist at revision 0, stamped with the current time. The
         * default guid comes from a random UUID string, and the !! throws if newGuid returns null.
         */
        fun new(tracks: List<Guid>, name: String, guid: Guid = Guid.newGuid(UUID.randomUUID().toString())!!): PlaylistResponse {
            return PlaylistResponse(
                    tracks = tracks,
                    name = name,
                    description = null,
                    coverUrl = null,
                    guid = guid,
                    revision = 0,
                    editable = true,
                    changedAt = Date()
            )
        }
    }
}
