/*
 * Wraps the view-created callback as a one-argument function that casts its argument to View.
 */
package fi.selbenix.maggio.library.news

import android.view.View

public class NewsArticleFragmentExternalSyntheticLambda17 : Function1<Any?, Any?> {
    override fun invoke(argument: Any?): Any? {
        return NewsArticleFragment.onViewCreatedViewCallback(argument as View)
    }
}
