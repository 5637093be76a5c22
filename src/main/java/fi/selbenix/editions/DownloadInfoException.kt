package fi.selbenix.editions

/**
 * Why the download info (the entitlement to an edition) could not be had.
 */
sealed class DownloadInfoException : Exception() {
    object Network : DownloadInfoException()

    object Unknown : DownloadInfoException()

    object InvalidEntitlements : DownloadInfoException()

    object EntitlementsExpired : DownloadInfoException()

    object NoEntitlements : DownloadInfoException()

    object NoToken : DownloadInfoException()
}
