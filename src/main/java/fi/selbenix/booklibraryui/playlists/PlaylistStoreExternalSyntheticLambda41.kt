/*
 * Selector 0 passes a captured Optional and a Unit argument to PlaylistStore, and 1 passes a
 * Bitmap with the captured AudiobookPlayerActivity to that activity. Other values pass a List with
 * a captured SharedFlowImpl to NewsOfflinePrecacherKt. The file-level suppression lets the code
 * name SharedFlowImpl, which kotlinx.coroutines keeps internal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fi.selbenix.booklibraryui.playlists

import android.graphics.Bitmap
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerActivity
import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.news.cache.NewsOfflinePrecacherKt
import kotlinx.coroutines.flow.SharedFlowImpl

class PlaylistStoreExternalSyntheticLambda41(i: Int, o: Any?) : Function1<Any?, Any?> {
    // Selects which of the merged lambda bodies runs.
    @JvmField val `$r8$classId`: Int = i
    /**
     * An Optional, an AudiobookPlayerActivity or a SharedFlowImpl, matching the selector.
     */
    @JvmField val `f$0`: Any? = o

    override fun invoke(o: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> PlaylistStore.`$r8$lambda$YCMIhWAcv9ZCVnx1anGK5nclxyY`(`f$0` as Optional<*>, o as Unit)
            1 -> AudiobookPlayerActivity.`$r8$lambda$vjO1TMKtMzIVqSoUDbmXntBc5FA`(
                `f$0` as AudiobookPlayerActivity,
                o as Bitmap
            )
            else -> NewsOfflinePrecacherKt.`$r8$lambda$RtHGu5OQANgzeJI1nWqZmuzII5E`(`f$0` as SharedFlowImpl<*>, o as List<*>)
        }
    }
}
