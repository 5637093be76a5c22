/*
 * Selector 0 forwards an Optional with the captured PlaylistStore to PlaylistStore. Other
 * selectors forward an AudiobookPlayer.Listener with a captured PlaybackStateCompat to a
 * MediaControllerCallback method of AudiobookPlayer.
 */
package fi.selbenix.booklibraryui.playlists

import android.support.v4.media.session.PlaybackStateCompat
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.common.Optional

class PlaylistStoreExternalSyntheticLambda26(i: Int, o: Any?) : Function1<Any?, Any?> {
    // Selects which of the merged lambda bodies runs.
    @JvmField val `$r8$classId`: Int = i
    /**
     * A PlaylistStore or a PlaybackStateCompat, matching the selector.
     */
    @JvmField val `f$0`: Any? = o

    override fun invoke(o: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> PlaylistStore.`$r8$lambda$iS5hmptm7Awupmc_CZ1R24uHOg0`(`f$0` as PlaylistStore, o as Optional<*>)
            else -> AudiobookPlayer.MediaControllerCallback.`$r8$lambda$u41Z3s_JkX3CZdQzIsYC__gma_Y`(
                `f$0` as PlaybackStateCompat,
                o as AudiobookPlayer.Listener
            )
        }
    }
}
