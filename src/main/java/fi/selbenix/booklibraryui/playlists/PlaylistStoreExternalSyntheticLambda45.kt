/*
 * Binds a PlaylistStore and a Guid, then on each call unboxes the Boolean argument and forwards
 * all three to PlaylistStore.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.Guid

class PlaylistStoreExternalSyntheticLambda45(store: PlaylistStore, guid: Guid) : Function1<Any?, Any?> {
    @JvmField val `f$0`: PlaylistStore = store
    @JvmField val `f$1`: Guid = guid

    override fun invoke(o: Any?): Any? {
        val b = o as Boolean
        return PlaylistStore.`$r8$lambda$6EGIMlCqJZ6atzUv_1AAaXXmRlU`(`f$0`, `f$1`, b)
    }
}
