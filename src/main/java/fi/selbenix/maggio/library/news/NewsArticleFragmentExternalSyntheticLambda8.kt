/*
 * Wraps onViewCreatedArticleData as a one-argument function taking NewsNetworkingArticleData.
 */
package fi.selbenix.maggio.library.news

public class NewsArticleFragmentExternalSyntheticLambda8 : Function1<Any?, Any?> {
    override fun invoke(argument: Any?): Any? {
        return NewsArticleFragment.onViewCreatedArticleData(argument as NewsNetworkingArticleData)
    }
}
