/*
 * Display metadata for one audio item; duration and byteLength are read straight from the required
 * audioAsset.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.Guid
import java.net.URL

public data class ItemMetadata(
    val title: String? = null,
    val artist: String? = null,
    val guid: Guid? = null,
    val coverImageUrl: URL? = null,
    val audioAsset: AudioAsset,
) {
    val duration: Int
        get() = audioAsset.duration

    val byteLength: Long
        get() = audioAsset.byteLength
}
