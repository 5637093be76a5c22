/*
 * Sends a single input to a PlaylistStore or ListAPINetworking static handler according to id,
 * casting the stored receiver and the input to what each branch needs.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.Operation

class PlaylistStoreLambda6(val `$id`: Int, val `$receiver`: Any) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when(`$id`){
            // Id 0 needs a PlaylistStore receiver and a PlaylistResponse input; any other id needs
            // an Operation.Add receiver and a UrlDownloadResponse.Memory input.
            0 -> PlaylistStore.`$r8$lambda$5TbktaQy8dqTFYi87zZSo6Usy0c`(`$receiver` as PlaylistStore, p1 as PlaylistResponse)
            else -> ListAPINetworking.`$r8$lambda$ano3w4A005keJJFNLEtXiOnsQMs`(`$receiver` as Operation.Add, p1 as UrlDownloadResponse.Memory)
        }
    }
}
