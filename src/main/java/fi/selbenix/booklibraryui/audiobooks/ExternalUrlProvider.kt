package fi.selbenix.booklibraryui.audiobooks

import java.net.URL

/**
 * URLs that the audiobook library takes from the app's configuration.
 */
interface ExternalUrlProvider {
    /** The Widevine licence server, or null when none is configured. */
    val licenseUrl: URL?
}
