package fi.selbenix.ads.interfaces

import fi.selbenix.ads.Ad
import java.io.File
import java.net.URL

/** Ads stored under a container directory, one directory per ad identifier. */
interface AdLoading {
    fun getAd(identifier: String, directory: File): Ad?
    fun hasLoadedAd(identifier: String, directory: File): Boolean
    /** Fetches the ad in the background; the persistent listeners hear when it is done. */
    fun loadAd(identifier: String, url: URL, byteSize: Long, directory: File)
    fun deleteAd(identifier: String, directory: File)
}
