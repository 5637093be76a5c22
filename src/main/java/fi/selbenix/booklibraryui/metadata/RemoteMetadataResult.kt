/*
 * Holds either the downloaded metadata or the error that stopped the download.
 */
package fi.selbenix.booklibraryui.metadata

sealed class RemoteMetadataResult {
    data class Success(val downloadResult: MultiMetadataDownloadResult) : RemoteMetadataResult()
    data class Failure(val error: Throwable) : RemoteMetadataResult()
}
