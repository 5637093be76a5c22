/*
 * Three-way dispatch on a constructor selector. 0 hands a Map with the captured PlaylistStore to
 * PlaylistStore, 1 hands a Position with the captured AudiobookPlayer to AudiobookPlayer, and any
 * other value hands a Throwable with the captured NewsArticle to PageViewAnalyticsEventWriter.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter

class PlaylistStoreExternalSyntheticLambda20(i: Int, o: Any?) : Function1<Any?, Any?> {
    // Selects which of the merged lambda bodies runs.
    @JvmField val `$r8$classId`: Int = i
    /**
     * Its type has to agree with the selector, since each branch casts it without checking.
     */
    @JvmField val `f$0`: Any? = o

    override fun invoke(o: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> PlaylistStore.`$r8$lambda$KnCOrmGBqveYy9BGzE_NRcBSCvQ`(`f$0` as PlaylistStore, o as Map<*, *>)
            1 -> AudiobookPlayer.`$r8$lambda$gRvaDQxwuyqSYdu7_zBCTtmIhsw`(`f$0` as AudiobookPlayer, o as Position)
            else -> PageViewAnalyticsEventWriter.`$r8$lambda$uvgeaK_B5dH6_sLjUkM_iynZbfU`(
                `f$0` as NewsArticle,
                o as Throwable
            )
        }
    }
}
