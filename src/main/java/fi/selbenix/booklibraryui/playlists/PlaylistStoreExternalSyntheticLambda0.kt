/*
 * Adapts a one-argument call into a PlaylistStore static call, passing the captured store and
 * PlaylistEdit first and the argument, unboxed to Boolean, last.
 */
package fi.selbenix.booklibraryui.playlists

class PlaylistStoreExternalSyntheticLambda0(store: PlaylistStore, edit: PlaylistEdit) : Function1<Any?, Any?> {
    @JvmField val `f$0`: PlaylistStore = store
    @JvmField val `f$1`: PlaylistEdit = edit

    override fun invoke(o: Any?): Any? {
        // A null or non-Boolean argument makes this cast throw before PlaylistStore is reached.
        val b = o as Boolean
        return PlaylistStore.`$r8$lambda$sP0FUSs2iFKAldopjcWWvvlS3Tg`(`f$0`, `f$1`, b)
    }
}
