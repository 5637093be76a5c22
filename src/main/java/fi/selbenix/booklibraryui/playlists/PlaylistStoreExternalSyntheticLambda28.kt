/*
 * Three-way dispatch. 0 passes a Map with the captured PlaylistStore to PlaylistStore, and 1
 * passes an AudiobookPlayer.Listener with captured MediaMetadataCompat to
 * AudiobookPlayer.MediaControllerCallback. Any other selector passes a Throwable with a captured
 * FetchAllPurchasesResult to FetchAllPurchases.
 */
package fi.selbenix.booklibraryui.playlists

import android.support.v4.media.MediaMetadataCompat
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchases
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult

class PlaylistStoreExternalSyntheticLambda28(i: Int, o: Any?) : Function1<Any?, Any?> {
    // Selects which of the merged lambda bodies runs.
    @JvmField val `$r8$classId`: Int = i
    /**
     * Holds whichever of the three captured types the selector implies; the chosen branch casts it
     * to that type unchecked.
     */
    @JvmField val `f$0`: Any? = o

    override fun invoke(o: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> PlaylistStore.`$r8$lambda$S0L2Vb2q9G37NLmCtN21aoAYUGE`(`f$0` as PlaylistStore, o as Map<*, *>)
            // Each listener the caller iterates reaches this branch with the same captured
            // metadata.
            1 -> AudiobookPlayer.MediaControllerCallback.`$r8$lambda$5nXT0iASX1E_i1Iw99REvnL0bCE`(
                `f$0` as MediaMetadataCompat,
                o as AudiobookPlayer.Listener
            )
            else -> FetchAllPurchases.`$r8$lambda$Gb6hLARD6j89d_iwQMNI5MhKRa0`(
                `f$0` as FetchAllPurchasesResult,
                o as Throwable
            )
        }
    }
}
