/*
 * Turns a finished URLDownload into one outcome on a SingleEmitter. A response without a body
 * signals Network. A 2xx body goes through DownloadInfoParser. 401, 403 and a 400 sent without an
 * Authorization header each map to their own DownloadInfoException, and any other status maps to
 * Unknown.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.DownloadInfoException
import io.reactivex.SingleEmitter

internal class DownloadInfoListener(
    private val emitter: SingleEmitter<DownloadInfo>,
    private val request: URLDownload
) : URLDownload.Listener() {

    override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
        val body = download.responseAsUTF8String
        // The body is checked before the status code, so an error status without a body also
        // reports Network.
        if (body == null) {
            emitter.onErrorIfNotDisposed(DownloadInfoException.Network)
            return
        }

        // Integer division groups the whole 200–299 range; for example, 204 / 100 == 2.
        if (download.httpStatusCode / 100 == 2) {
            when (val result = DownloadInfoParser.parse(body)) {
                is DownloadInfoParser.Result.Ok -> emitter.onSuccessIfNotDisposed(result.downloadInfo)
                is DownloadInfoParser.Result.ParsingFailed -> emitter.onErrorIfNotDisposed(DownloadInfoException.Unknown)
                is DownloadInfoParser.Result.InvalidEntitlement -> emitter.onErrorIfNotDisposed(DownloadInfoException.InvalidEntitlements)
            }
            return
        } else if (download.httpStatusCode == 401) {
            emitter.onErrorIfNotDisposed(DownloadInfoException.EntitlementsExpired)
            return
        } else if (download.httpStatusCode == 403) {
            emitter.onErrorIfNotDisposed(DownloadInfoException.NoEntitlements)
            return
        }

        // A bad request sent without a token means a token is required
        if (download.httpStatusCode == 400 && request.getRequestHeader("Authorization") == null) {
            emitter.onErrorIfNotDisposed(DownloadInfoException.NoToken)
            return
        }

        emitter.onErrorIfNotDisposed(DownloadInfoException.Unknown)
    }
}
