package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.Guid
import fi.selbenix.common.extensions.toAndroidUri
import java.net.URL

internal class UrlFactory(prefixUrl: URL) {
    /**
     * Must stay declared above the vals below: they call urlWithPath while the object is built,
     * and would read an unset prefixUri otherwise.
     */
    private var prefixUri = prefixUrl.toAndroidUri()

    fun updatePrefixUrl(prefixUrl: URL) {
        prefixUri = prefixUrl.toAndroidUri()
    }

    fun playlistUrl(playlistGuid: Guid) = urlWithPath(playlistGuid.toString())

    val createPlaylistUrl: URL = urlWithPath("create")
    val allPlaylistsUrl: URL = urlWithPath("by-user")

    /**
     * appendPath adds one encoded segment after the prefix path, e.g. prefix ".../playlists" with
     * "create" gives ".../playlists/create".
     */
    private fun urlWithPath(path: String): URL = URL(
        prefixUri
            .buildUpon()
            .appendPath(path)
            .build()
            .toString()
    )
}
