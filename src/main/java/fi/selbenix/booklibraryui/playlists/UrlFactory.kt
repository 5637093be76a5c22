/*
 * Builds endpoint URLs by adding one path segment to a prefix that can be swapped. After
 * updatePrefixUrl replaces the prefix, every URL built afterwards uses the new one.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.Guid
import fi.selbenix.common.extensions.toAndroidUri
import java.net.URL

internal class UrlFactory(prefixUrl: URL) {
    private var prefixUri = prefixUrl.toAndroidUri()

    fun updatePrefixUrl(prefixUrl: URL) {
        prefixUri = prefixUrl.toAndroidUri()
    }

    fun playlistUrl(playlistGuid: Guid) = urlWithPath(playlistGuid.toString())

    /**
     * These getters rebuild the URL on every read, so they pick up prefix updates.
     */
    val createPlaylistUrl: URL get() = urlWithPath("create")
    val allPlaylistsUrl: URL get() = urlWithPath("by-user")

    private fun urlWithPath(path: String): URL = URL(
        prefixUri
            .buildUpon()
            .appendPath(path)
            .build()
            .toString()
    )
}
