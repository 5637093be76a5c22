/*
 * Adapts one of two two-argument callbacks to a one-argument function by pairing the captured
 * value with the call argument.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.fragments.PodcastListFragment

/** [classId] selects which of the two callbacks is invoked with [captured]. */
public class NewsArticleFragmentExternalSyntheticLambda10(
    val classId: Int,
    val captured: Any?,
) : Function1<Any?, Any?> {
    override fun invoke(argument: Any?): Any? {
        // Only 0 picks the article error handler; every other classId goes to the podcast list
        // callback, and a wrong captured or argument type throws ClassCastException.
        return when (classId) {
            0 -> NewsArticleFragment.onArticleError(
                this.captured as NewsArticle,
                argument as Throwable,
            )
            else -> PodcastListFragment.onAppContentProvider(
                this.captured as PodcastListFragment,
                argument as AppContentProvider,
            )
        }
    }
}
