/*
 * Stateless one-argument mapper. Id 0 passes NewsNetworkingArticleData to
 * StandaloneApp.feedArticleOf, and any other id passes a Byte to NewsFeedParser.byteToHex.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.news.NewsNetworkingArticleData

class `StandaloneApp$$ExternalSyntheticLambda27`(
    @JvmField val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            0 -> StandaloneApp.feedArticleOf(
                obj as NewsNetworkingArticleData?
            )
            else -> NewsFeedParser.byteToHex(
                obj as Byte?
            )
        }
    }
}
