/*
 * Wraps one of two one-argument callbacks in a single Function1 and picks the target by classId.
 * Id 0 pairs the captured NewsNetworking with a NewsArticle argument for a StandaloneApp helper,
 * and any other id pairs the captured LocalItemStore with a LocalItem argument.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.library.LocalItem
import fi.selbenix.booklibraryui.library.LocalItemStore
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsNetworking

class `StandaloneApp$$ExternalSyntheticLambda0`(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        // Every id other than 0 falls to the LocalItemStore branch, so captured must have the type
        // that branch expects or the cast fails.
        return when (classId) {
            0 -> StandaloneApp.`$r8$lambda$mZCILse7Hfq0_CTO6HUOrlJtByc`(
                captured as NewsNetworking?,
                obj as NewsArticle?
            )
            else -> LocalItemStore.`$r8$lambda$RtioqeU98X1a4DH9Oy3hQRVcE4o`(
                captured as LocalItemStore?,
                obj as LocalItem?
            )
        }
    }
}
