/*
 * Dispatches a single input to a PlaylistStore or ListAPINetworking static handler according to
 * id, casting the stored receiver to match.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking

class PlaylistStoreLambda53(val `$id`: Int, val `$receiver`: Any) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (`$id`) {
            // Id 0 takes a PlaylistResponse input; other ids take a UrlDownloadResponse.Memory,
            // and the casts throw if the value is another type.
            0 -> PlaylistStore.`$r8$lambda$xh2uzlCN87nfOvTU7XpeCka2xqg`(`$receiver` as PlaylistStore, p1 as PlaylistResponse)
            else -> ListAPINetworking.`$r8$lambda$oOF_dYGCxCFYUJOx1qW0yxr1QCI`(`$receiver` as ListAPINetworking, p1 as UrlDownloadResponse.Memory)
        }
    }
}
