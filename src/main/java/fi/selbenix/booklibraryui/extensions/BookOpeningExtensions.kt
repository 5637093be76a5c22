/*
 * Adapts the callback-based onWillOpenBook to RxJava for playlists. The playlist's guid and title
 * are wrapped in a Book of kind PLAYLIST, and the policy the callback returns becomes the Single's
 * value.
 */
package fi.selbenix.booklibraryui.extensions

import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.library.Book
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import io.reactivex.Single

fun BookOpening.onWillOpenPlaylist(
    playlist: PlaylistResponse,
    currentPolicy: BookOpeningPolicy
): Single<BookOpeningPolicy> {
    // Nothing runs until subscription, and each subscriber triggers its own onWillOpenBook call.
    return Single.create { emitter ->
        onWillOpenBook(
            Book(
                playlist.guid,
                playlist.title,
                "",
                false,
                false,
                MediaKind.PLAYLIST
            ),
            currentPolicy
        ) {
            emitter.onSuccessIfNotDisposed(it)
        }
    }
}
