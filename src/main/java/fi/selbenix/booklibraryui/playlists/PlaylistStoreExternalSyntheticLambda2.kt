/*
 * Casts its argument to PlaylistResponse and forwards it, after the captured PlaylistStore, to a
 * PlaylistStore method.
 */
package fi.selbenix.booklibraryui.playlists

class PlaylistStoreExternalSyntheticLambda2(store: PlaylistStore) : Function1<Any?, Any?> {
    @JvmField val `f$0`: PlaylistStore = store

    override fun invoke(o: Any?): Any? {
        return PlaylistStore.`$r8$lambda$KuWgJ0uD_sICdaGqnTAxwgd7J10`(`f$0`, o as PlaylistResponse)
    }
}
