/*
 * Routes an RxJava Function call to a PlaylistStore or ListAPINetworking static handler based on
 * id, passing on its stored receiver and the incoming value unchanged.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworkingLambda4
import io.reactivex.functions.Function

class PlaylistStoreLambda5(val `$receiver`: Function1<*, *>, val `$id`: Int) : Function<Any?, Any?> {
    override fun apply(`object`: Any?): Any? {
        return when (`$id`) {
            // Id 0 requires the receiver to be a PlaylistStoreLambda4; any other id requires a
            // ListAPINetworkingLambda4.
            0 -> PlaylistStore.`$r8$lambda$vfQQFx3zEplBHq_o2Zcwmrpd2ts`(`$receiver` as PlaylistStoreLambda4, `object`)
            else -> ListAPINetworking.`$r8$lambda$gvn2MVKG0hyM1sS3qUBn62_qxNw`(`$receiver` as ListAPINetworkingLambda4, `object`)
        }
    }
}
