/*
 * Selector 0 sends an Optional argument with the captured PlaylistStore to PlaylistStore. Any
 * other selector sends an AudiobookPlayer.Listener with the captured Position to AudiobookPlayer.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.common.Optional

class PlaylistStoreExternalSyntheticLambda24(i: Int, o: Any?) : Function1<Any?, Any?> {
    // Selects which of the merged lambda bodies runs.
    @JvmField val `$r8$classId`: Int = i
    /**
     * Holds a PlaylistStore for selector 0 and a Position otherwise.
     */
    @JvmField val `f$0`: Any? = o

    override fun invoke(o: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> PlaylistStore.`$r8$lambda$m77jK8R_gw5xMxSMnqaDZWwV8ug`(`f$0` as PlaylistStore, o as Optional<*>)
            else -> AudiobookPlayer.`$r8$lambda$kvzTQGRriPqfyccGjxQ5do18gac`(
                `f$0` as Position,
                o as AudiobookPlayer.Listener
            )
        }
    }
}
