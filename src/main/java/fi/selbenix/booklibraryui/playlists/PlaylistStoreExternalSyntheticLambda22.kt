/*
 * Combines the captured PlaylistStore and flag with a Boolean argument and forwards all three to a
 * PlaylistStore method.
 */
package fi.selbenix.booklibraryui.playlists

class PlaylistStoreExternalSyntheticLambda22(store: PlaylistStore, z: Boolean) : Function1<Any?, Any?> {
    @JvmField val `f$0`: PlaylistStore = store
    @JvmField val `f$1`: Boolean = z

    override fun invoke(o: Any?): Any? {
        val b = o as Boolean
        return PlaylistStore.`$r8$lambda$FkmccJSsX5FzgxsYqcREmI6V3s4`(`f$0`, `f$1`, b)
    }
}
