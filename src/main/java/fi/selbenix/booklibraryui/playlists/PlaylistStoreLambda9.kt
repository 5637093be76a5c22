/*
 * Routes an RxJava Function call to a PlaylistStore or ListAPINetworking static handler by id,
 * handing over the stored receiver and the applied value.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworkingLambda8
import io.reactivex.functions.Function

class PlaylistStoreLambda9(val `$receiver`: Function1<*, *>, val `$id`: Int) : Function<Any?, Any?> {
    override fun apply(`object`: Any?): Any? {
        return when (`$id`) {
            // Id 0 requires a PlaylistStoreLambda8 receiver and any other id a
            // ListAPINetworkingLambda8; a mismatch fails with ClassCastException.
            0 -> PlaylistStore.`$r8$lambda$hKJDmzeS3Rmw3UW4hHeD5mdeCYc`(`$receiver` as PlaylistStoreLambda8, `object`)
            else -> ListAPINetworking.`$r8$lambda$MWe30jKpEsdAMx0ISpxbg4l4nIY`(`$receiver` as ListAPINetworkingLambda8, `object`)
        }
    }
}
