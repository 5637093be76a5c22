/*
 * Forwards one input to a PlaylistStore or ListAPINetworking static handler, with the id choosing
 * both the handler and how the receiver and input are cast.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.Operation

import kotlin.Unit

class PlaylistStoreLambda56(val `$id`: Int, val `$receiver`: Any) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when(`$id`){
            // For id 0 the receiver is a PlaylistResponse and the input must be Unit; otherwise
            // the receiver is an Operation.Delete and the input a UrlDownloadResponse.Memory.
            0 -> PlaylistStore.`$r8$lambda$x8Hu6_hzdoTwqOP0htkDgQFoLUw`(`$receiver` as PlaylistResponse, p1 as Unit)
            else -> ListAPINetworking.`$r8$lambda$pJhgM0FjFzL6wJN9asWrfTECS5Q`(`$receiver` as Operation.Delete, p1 as UrlDownloadResponse.Memory)
        }
    }
}
