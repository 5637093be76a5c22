/*
 * Holds a single process-wide Editions instance, built by the first create call. Later calls only
 * log a warning and return, so their arguments are ignored.
 */
package fi.selbenix.editions

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.common.shared.TokenProvider

object EditionsHolder {
    /**
     * Null until create runs; only code in this module can set it.
     */
    var instance: Editions? = null
        internal set

    fun create(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        context: Context,
        adManager: AdManager?,
        configuration: EditionsConfiguration = EditionsConfiguration(),
    ) {
        if (instance != null) {
            Log.warn { "Editions has already been initialized." }
            return
        }

        instance = Editions(appId, tokenProvider, analyticsListener, context, adManager, configuration)
    }
}
