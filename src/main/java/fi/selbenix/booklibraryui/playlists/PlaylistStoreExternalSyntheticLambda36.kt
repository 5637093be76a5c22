/*
 * Pairs the captured PlaylistResponse with the Audiobook it is invoked with and returns what the
 * PlaylistStore method yields.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.audiobooks.Audiobook

class PlaylistStoreExternalSyntheticLambda36(response: PlaylistResponse) : Function1<Any?, Any?> {
    @JvmField val `f$0`: PlaylistResponse = response

    override fun invoke(o: Any?): Any? {
        return PlaylistStore.`$r8$lambda$_gjk05rbmD_7Fqd1vVkn3sGQBLg`(`f$0`, o as Audiobook)
    }
}
