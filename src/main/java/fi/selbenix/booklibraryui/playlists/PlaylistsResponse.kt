/*
 * Gson target for the all-playlists reply, holding every playlist's response.
 */
package fi.selbenix.booklibraryui.playlists

data class PlaylistsResponse(val playlists: List<PlaylistResponse>)
