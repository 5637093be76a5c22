/*
 * Forwards a Unit argument to a PlaylistStore method; no state is captured.
 */
package fi.selbenix.booklibraryui.playlists

class PlaylistStoreExternalSyntheticLambda39 : Function1<Any?, Any?> {
    override fun invoke(o: Any?): Any? {
        return PlaylistStore.`$r8$lambda$LykZ5_vVJxLKN8gfOXQOSgzLsLE`(o as Unit)
    }
}
