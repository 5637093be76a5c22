/*
 * Binds a PlaylistStore and an edit Guid so that a later Boolean result can be passed with them to
 * a PlaylistStore static handler.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.Guid

class PlaylistStoreLambda51(val `$receiver`: PlaylistStore, val editGuid: Guid) : (Boolean) -> Any? {
    override fun invoke(p1: Boolean): Any? {
        return PlaylistStore.`$r8$lambda$qBHXnMSmrQTulek4I8sjen8dTh4`(`$receiver`, editGuid, p1)
    }
}
