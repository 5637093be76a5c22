/*
 * Wraps a PlaylistStoreLambda56 as an RxJava Function and sends each applied value to a
 * PlaylistStore or ListAPINetworking static handler chosen by id.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import io.reactivex.functions.Function

class PlaylistStoreLambda57(val `$receiver`: Function1<*, *>, val `$id`: Int) : Function<Any?, Any?> {
    override fun apply(`object`: Any?): Any? {
        return when (`$id`) {
            // Both branches expect a PlaylistStoreLambda56 receiver; a receiver of another
            // Function1 type passes the constructor but throws ClassCastException here.
            0 -> PlaylistStore.`$r8$lambda$gqINk4hP7r90GhLudAGmmCFtLBQ`(`$receiver` as PlaylistStoreLambda56, `object`)
            else -> ListAPINetworking.`$r8$lambda$S4mLqLvQfl_T8i4QSjRkRofkCZs`(`$receiver` as PlaylistStoreLambda56, `object`)
        }
    }
}
