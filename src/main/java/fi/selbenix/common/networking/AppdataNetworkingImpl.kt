/*
 * Wraps one URLDownloadQueue and delegates both the queue and the factory interfaces to it; the
 * factory delegate is read from the queue once, when the object is built.
 */
package fi.selbenix.common.networking

import android.content.Context
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownloadQueue

/** The app data download queue, which is also the factory of its downloads. */
class AppdataNetworkingImpl private constructor(
    private val queue: URLDownloadQueue
) : AppdataNetworking, IUrlDownloadQueue by queue, UrlDownloadFactory by queue.urlDownloadFactory {
    /**
     * Keeps only the application context.
     */
    constructor(context: Context) : this(URLDownloadQueue("Appdata networking", context.applicationContext))

    override val urlDownloadFactory: UrlDownloadFactory
        get() = queue.urlDownloadFactory
}
