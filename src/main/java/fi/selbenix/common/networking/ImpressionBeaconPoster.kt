package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import java.net.URL

/** Tells ad and content servers that an item was seen, by requesting its impression beacons. */
fun interface ImpressionBeaconPoster {
    fun postToBeacons(beacons: List<URL>)

    companion object {
        /** Each beacon is one GET through the queue; the answer is not looked at. */
        fun makeURLDownloading(urlDownloadQueue: IUrlDownloadQueue): ImpressionBeaconPoster =
            ImpressionBeaconPoster { beacons ->
                beacons.forEach { beacon ->
                    val download = urlDownloadQueue.urlDownloadFactory.downloadToMemory(beacon)
                    download.setMaxRetryCount(0)
                    urlDownloadQueue.queueDownload(download)
                }
            }
    }
}
