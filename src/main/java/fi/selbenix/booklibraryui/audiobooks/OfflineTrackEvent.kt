/*
 * Events about a track's offline copy, each carrying the track Guid. Progress reports the bytes so
 * far against contentLength, and DownloadFailed carries the thrown error.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid

sealed class OfflineTrackEvent {
    data class Queued(val trackGuid: Guid): OfflineTrackEvent()
    data class Progress(val trackGuid: Guid, val downloadedBytes: Long, val contentLength: Long): OfflineTrackEvent()
    data class Downloaded(val trackGuid: Guid): OfflineTrackEvent()
    data class DownloadFailed(val trackGuid: Guid, val error: Throwable): OfflineTrackEvent()
    data class Deleted(val trackGuid: Guid): OfflineTrackEvent()
}
