/*
 * Adapts an RxJava Function to one of two static handlers, chosen by an integer id fixed at
 * construction, and casts the stored receiver to the type that handler expects.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.maggio.library.books.BooksTopBarController
import fi.selbenix.maggio.library.books.BooksTopBarControllerLambda2
import io.reactivex.functions.Function

class PlaylistStoreLambda48(val `$receiver`: Function1<*, *>, val `$id`: Int) : Function<Any?, Any?> {
    override fun apply(`object`: Any?): Any? {
        return when (`$id`) {
            // Id 0 goes to PlaylistStore; every other id, not just 1, falls to
            // BooksTopBarController, and a receiver of the wrong class throws ClassCastException
            // here.
            0 -> PlaylistStore.`$r8$lambda$7cmyOROUAoTHp7dfCZOHSJ9KE_k`(`$receiver` as PlaylistStoreLambda47, `object`)
            else -> BooksTopBarController.`$r8$lambda$y_sOfLt_BREboe6g_yerpGixCVo`(`$receiver` as BooksTopBarControllerLambda2, `object`)
        }
    }
}
