package fi.selbenix.maggio.library

import java.io.File

/**
 * Gives the MRAID script file of the ad manager, or null while there is none.
 */
typealias AdsHtmlFileAccessor = () -> File?
