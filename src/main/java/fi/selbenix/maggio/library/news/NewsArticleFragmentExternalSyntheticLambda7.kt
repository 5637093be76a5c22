/*
 * Wraps onPresenter as a one-argument function that casts its argument to FragmentPresenter.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.FragmentPresenter

public class NewsArticleFragmentExternalSyntheticLambda7 : Function1<Any?, Any?> {
    override fun invoke(argument: Any?): Any? {
        return NewsArticleFragment.onPresenter(argument as FragmentPresenter)
    }
}
