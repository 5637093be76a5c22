package fi.selbenix.common.urldownload

object UrlDownloadQueueSettings {
    /** Debug mode turns this on so that pinning is bypassed for user-installed trust anchors. */
    @JvmStatic
    @Volatile
    var certificatePinningDisabled: Boolean = false

    @JvmStatic
    fun isCertificatePinningDisabled(): Boolean = certificatePinningDisabled
}
