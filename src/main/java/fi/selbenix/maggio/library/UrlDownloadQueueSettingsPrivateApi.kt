package fi.selbenix.maggio.library

import fi.selbenix.common.urldownload.UrlDownloadQueueSettings

/**
 * Lets the debug mode turn certificate pinning of the download queues off.
 */
object UrlDownloadQueueSettingsPrivateApi {
    var certificatePinningDisabled: Boolean
        get() = UrlDownloadQueueSettings.certificatePinningDisabled
        set(value) {
            UrlDownloadQueueSettings.certificatePinningDisabled = value
        }
}
