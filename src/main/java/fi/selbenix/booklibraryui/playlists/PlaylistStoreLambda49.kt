/*
 * Wraps a one-argument Kotlin function that forwards its input to a static handler picked by id,
 * together with a receiver and an extra argument captured at construction.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.Guid
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall

import kotlin.Unit

class PlaylistStoreLambda49(val `$receiver`: Any, val `$id`: Int, val `$argument`: Any) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (`$id`) {
            0 -> {
                // Id 0 expects a Unit input, a PlaylistStore receiver and a Guid argument; the
                // casts throw ClassCastException on any other types.
                val unit = p1 as Unit
                PlaylistStore.`$r8$lambda$8gfPP3_XYZEnpTJiAhM1eE5aqGA`(`$receiver` as PlaylistStore, `$argument` as Guid, unit)
            }
            else -> {
                // Any nonzero id is treated as the ViewModelProvider case, which takes a
                // NewsArticleAccessState input and a NewsPaywall argument.
                val state = p1 as NewsArticleAccessState
                ViewModelProvider.`$r8$lambda$__8Fmi2MA48ElskeedNzA8s26iE`(`$receiver` as ViewModelProvider, `$argument` as NewsPaywall, state)
            }
        }
    }
}
