/*
 * Forwards an Array argument with the captured Map to a PlaylistStore method and returns its
 * result.
 */
package fi.selbenix.booklibraryui.playlists

class PlaylistStoreExternalSyntheticLambda43(map: Map<*, *>) : Function1<Any?, Any?> {
    @JvmField val `f$0`: Map<*, *> = map

    override fun invoke(o: Any?): Any? {
        return PlaylistStore.`$r8$lambda$JL3gWBReMApDHY8nJpWjQshEMn0`(`f$0`, o as Array<*>)
    }
}
