/*
 * Forwards a PlaylistResponse argument, with the captured PlaylistStore, to a static PlaylistStore
 * method and returns that method's result.
 */
package fi.selbenix.booklibraryui.playlists

class PlaylistStoreExternalSyntheticLambda12(store: PlaylistStore) : Function1<Any?, Any?> {
    @JvmField val `f$0`: PlaylistStore = store

    override fun invoke(o: Any?): Any? {
        return PlaylistStore.`$r8$lambda$60dF7T0MmKJb_dd1o42eQuFA5oo`(`f$0`, o as PlaylistResponse)
    }
}
