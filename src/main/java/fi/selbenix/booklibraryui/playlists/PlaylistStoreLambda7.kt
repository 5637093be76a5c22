/*
 * Adapts a PlaylistStoreLambda6 to the RxJava Function interface, passing each applied value to a
 * static handler that the id selects.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import io.reactivex.functions.Function

class PlaylistStoreLambda7(val `$receiver`: Function1<*, *>, val `$id`: Int) : Function<Any?, Any?> {
    override fun apply(`object`: Any?): Any? {
        return when (`$id`){
            // Id 0 goes to PlaylistStore and all others to ListAPINetworking; both cast the
            // receiver to PlaylistStoreLambda6, so only that class works.
            0 -> PlaylistStore.`$r8$lambda$iTbTdHGt5UwP4eWCDcYBuO5Uxzo`(`$receiver` as PlaylistStoreLambda6, `object`)

            else -> ListAPINetworking.`$r8$lambda$9CFMjYHWiBDR4Un5VpT6hzs44HI`(`$receiver` as PlaylistStoreLambda6, `object`)
        }
    }
}
