/*
 * Adapts either the article load failure handler or an observer notification to a one-argument
 * function, with classId 0 choosing the failure handler.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.promise.ProviderCurrentValueWrapper

/** [classId] selects which of the two callbacks is invoked with [captured]. */
public class NewsArticleFragmentExternalSyntheticLambda28(
    val classId: Int,
    val captured: Any?,
) : Function1<Any?, Any?> {
    /**
     * Generic parameter types are erased at runtime, so the cast of the captured observer to
     * Function1 cannot be checked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(argument: Any?): Any? {
        return when (classId) {
            0 -> NewsArticleFragment.onArticleLoadFailed(
                this.captured as NewsArticle,
                argument as Throwable,
            )
            else -> ProviderCurrentValueWrapper.notifyObserver(
                argument,
                this.captured as Function1<Any?, Any?>,
            )
        }
    }
}
