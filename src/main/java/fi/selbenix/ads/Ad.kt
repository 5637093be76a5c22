package fi.selbenix.ads

import java.io.File
import java.net.URL

/** A fetched ad: its identifier, where it came from and the directory holding its files. */
class Ad(val identifier: String, val remoteURL: URL?, val directory: File) {
    /** The page that shows the ad. */
    val indexFile: File
        get() = File(directory, "index.html")

    override fun toString(): String = "Ad($identifier, $remoteURL)"
}
