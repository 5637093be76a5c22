/*
 * Holds no captured state. Id 0 passes a Unit argument to a StandaloneApp helper, and any other id
 * passes a Throwable to a NewsFeedDownloader helper.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.NewsFeedDownloader

class `StandaloneApp$$ExternalSyntheticLambda20`(
    @JvmField val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            0 -> StandaloneApp.`$r8$lambda$HPwAVYJtpqWWIAHD29NcAN_FRVk`(obj as Unit?)
            else -> NewsFeedDownloader.`$r8$lambda$g_ik4kQjHUGRo94SGkkDNfqEUq8`(obj as Throwable?)
        }
    }
}
