/*
 * Dispatches on a selector fixed at construction. Selector 0 passes the captured PlaylistStore and
 * a Map argument to a PlaylistStore method; any other value passes a captured Event and a
 * NewsArticleFeedArticle to a news analytics helper.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.analytics.NewsAnalyticsHelperKt

class PlaylistStoreExternalSyntheticLambda16(i: Int, o: Any?) : Function1<Any?, Any?> {
    // Selects which of the merged lambda bodies runs.
    @JvmField val `$r8$classId`: Int = i
    /**
     * Must agree with the selector, a PlaylistStore for 0 and an Event otherwise, or invoke fails
     * its cast.
     */
    @JvmField val `f$0`: Any? = o

    override fun invoke(o: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> PlaylistStore.`$r8$lambda$5iGsyM0FxrlqOhE_tNIONra01_Q`(`f$0` as PlaylistStore, o as Map<*, *>)
            else -> NewsAnalyticsHelperKt.`$r8$lambda$rggUEzMCUjEBsZR95X36znw5yz0`(
                `f$0` as Event,
                o as NewsArticleFeedArticle
            )
        }
    }
}
