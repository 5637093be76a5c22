/*
 * Exposes an RxJava Function whose apply forwards to a PlaylistStore or ListAPINetworking static
 * handler, selected by id.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import io.reactivex.functions.Function

class PlaylistStoreLambda54(val `$receiver`: Function1<*, *>, val `$id`: Int) : Function<Any?, Any?> {
    override fun apply(`object`: Any?): Any? {
        return when (`$id`){
            // Both branches cast the receiver to PlaylistStoreLambda53, so the receiver must be
            // that class for either id; only the target handler differs.
            0 -> PlaylistStore.`$r8$lambda$6U_3ONVTHrtli_9Sf7UekY8Z6EQ`(`$receiver` as PlaylistStoreLambda53, `object`)
            else -> ListAPINetworking.`$r8$lambda$REiu3Zy1mNnRapvSILanCkuh9Z8`(`$receiver` as PlaylistStoreLambda53, `object`)
        }
    }
}
