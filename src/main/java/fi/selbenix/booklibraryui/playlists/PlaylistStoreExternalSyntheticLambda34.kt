/*
 * Forwards a Unit signal together with the captured Map to a static PlaylistStore method and
 * returns its result.
 */
package fi.selbenix.booklibraryui.playlists

class PlaylistStoreExternalSyntheticLambda34(map: Map<*, *>) : Function1<Any?, Any?> {
    @JvmField val `f$0`: Map<*, *> = map

    override fun invoke(o: Any?): Any? {
        return PlaylistStore.`$r8$lambda$JkjfFG5tTRbem0Pk6INJ_H6JNcM`(`f$0`, o as Unit)
    }
}
