/*
 * Binds a PlaylistStore and a Guid and forwards them, with the Unit argument, to a PlaylistStore
 * method whose result it returns.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.Guid

class PlaylistStoreExternalSyntheticLambda47(store: PlaylistStore, guid: Guid) : Function1<Any?, Any?> {
    @JvmField val `f$0`: PlaylistStore = store
    @JvmField val `f$1`: Guid = guid

    override fun invoke(o: Any?): Any? {
        val unit = o as Unit
        return PlaylistStore.`$r8$lambda$1BhwTvP8gRoI2iFYqPYjU0nIxz4`(`f$0`, `f$1`, unit)
    }
}
