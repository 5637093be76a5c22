/*
 * Fetches the app config for one app id and tells a callback whether the fetch worked. The
 * constructor wires an AppconfigDownload to the config URL, the given queue, store, preferences
 * and network state; updateAppConfig starts it and reduces its result to a Boolean.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider

class AppConfigUpdater<T : SdkConfig>(context: Context,
                    appId: String,
                    downloadFactory: UrlDownloadFactory,
                    downloadQueue: IUrlDownloadQueue,
                    appconfigStore: AppconfigStore<T>,
                    preferences: SharedPreferences,
                    networkStateProvider: NetworkStateProvider) {

    /**
     * The URL is resolved once here, so a different app id needs a new updater.
     */
    private val appconfigDownload: AppconfigDownload<T> = AppconfigDownload(UrlProvider.appConfigUrl(context, appId), downloadFactory, downloadQueue, appconfigStore, preferences, networkStateProvider)

    fun updateAppConfig(callback: (Boolean) -> Unit) {
        appconfigDownload.download {
            // Every result except FAILED yields true.
            callback(it != EtagDownload.Result.FAILED)
        }
    }
}
