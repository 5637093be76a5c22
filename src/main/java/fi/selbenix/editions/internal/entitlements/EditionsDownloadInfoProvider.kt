package fi.selbenix.editions.internal.entitlements

import io.reactivex.Single

/**
 * Gets the download info of an edition: where its files are and the key to open them. Fails with a
 * DownloadInfoException when the user may not have the edition.
 */
interface EditionsDownloadInfoProvider {
    /**
     * With skipUuid the first request goes without a token, as for free editions.
     */
    fun downloadInfo(guid: String, skipUuid: Boolean): Single<DownloadInfo>
}
