/*
 * Unwraps the download info that the response nests under data.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName

data class BookDownloadInfoResponse(
    @SerializedName("data") val downloadInfo: DownloadInfo
)
