/*
 * Lets a download cancel its running Cronet request through the Cancelable interface.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.Cancelable
import org.chromium.net.UrlRequest

internal class CancelableCronetRequest(private val request: UrlRequest) : Cancelable {
    override fun cancel() {
        request.cancel()
    }
}
