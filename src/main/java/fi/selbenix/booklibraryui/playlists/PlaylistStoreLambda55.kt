/*
 * Captures the state of one playlist edit attempt so that a Throwable can later be handed, with
 * that state and a SingleEmitter, to a PlaylistStore static handler.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.Guid
import io.reactivex.SingleEmitter

class PlaylistStoreLambda55(val `$receiver`: PlaylistStore, val editGuid: Guid, val edit: PlaylistEdit, val `$wasInvalid`: Boolean, val `$emitter`: SingleEmitter<*>) : (Throwable) -> Any? {
    override fun invoke(p1: Throwable): Any? {
        // The arguments are reordered: the flag and emitter come before the Guid and edit in the
        // handler's parameter list.
        return PlaylistStore.`$r8$lambda$wdzjPwrfeAcgTkoYC1ONkuhK424`(`$wasInvalid`,`$receiver`,`$emitter`, editGuid,edit,p1)
    }
}
