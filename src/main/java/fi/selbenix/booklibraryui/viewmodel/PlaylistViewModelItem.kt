/*
 * Defines the two row kinds a playlist view model holds. Each one fixes its type tag by default,
 * so callers can branch on the type value.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.common.Guid

public sealed class PlaylistViewModelItem {
    public abstract val type: Type

    public data class Header(
        val title: String,
        val coverInfo: CoverInfo,
        val downloadState: DownloadState,
        val playlistHasContent: Boolean,
        override val type: Type = Type.HEADER
    ) : PlaylistViewModelItem()

    /**
     * The index is the track's position in the playlist response, not its row in the item list.
     */
    public data class Track(
        val title: String?,
        val artist: String?,
        val coverInfo: CoverInfo,
        val guid: Guid,
        val albumGuid: Guid,
        val index: Int,
        val isPlaying: Boolean,
        override val type: Type = Type.TRACK
    ) : PlaylistViewModelItem()

    public enum class Type {
        HEADER,
        TRACK
    }
}
