/*
 * Wraps toFeedArticle as a one-argument function; any other argument type throws
 * ClassCastException.
 */
package fi.selbenix.maggio.library.news

public class NewsArticleFragmentExternalSyntheticLambda26 : Function1<Any?, Any?> {
    override fun invoke(argument: Any?): Any? {
        return NewsArticleFragment.toFeedArticle(argument as NewsNetworkingArticleData)
    }
}
