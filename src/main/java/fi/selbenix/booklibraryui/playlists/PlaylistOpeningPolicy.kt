/*
 * Outcome of opening a playlist: success, a failure that carries a BookOpeningPolicy, or a plain
 * opening failure.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.BookOpeningPolicy

sealed class PlaylistOpeningPolicy {
    object Success : PlaylistOpeningPolicy()

    data class PolicyFailure(
        val bookOpeningPolicy: BookOpeningPolicy
    ) : PlaylistOpeningPolicy()

    object OpeningFailure : PlaylistOpeningPolicy()
}
