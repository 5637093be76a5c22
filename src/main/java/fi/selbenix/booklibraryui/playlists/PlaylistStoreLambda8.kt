/*
 * Holds a PlaylistStore, an edit Guid and its PlaylistEdit so that a later Boolean can be passed
 * with all three to a PlaylistStore static handler.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.Guid

class PlaylistStoreLambda8(val `$receiver`: PlaylistStore, val editGuid: Guid, val edit: PlaylistEdit) : (Boolean) -> Any? {
    override fun invoke(p1: Boolean): Any? {
        return PlaylistStore.`$r8$lambda$7_ItpcGoYovu7Tq5hgk3Xass3FM`(`$receiver`,editGuid,edit,p1)
    }
}
