/*
 * Feeds two captured values plus the argument to one of two helpers, chosen by classId. Id 0
 * combines an AppConfig and a NewsFeedProviderFactory with a URL for StandaloneApp. Any other id
 * gives a BookMetadataProvider, a collection and a Unit argument to BookMetadataProvider.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import java.net.URL

/**
 * Unlike its siblings, this constructor takes classId second, between the two captured values.
 */
class `StandaloneApp$$ExternalSyntheticLambda5`(
    @JvmField val captured: Any?,
    @JvmField val classId: Int,
    @JvmField val capturedSecond: Any?
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            0 -> StandaloneApp.`$r8$lambda$wON_9Yz3Sq9RkctHAZafKK_7wN0`(
                captured as AppConfig?,
                capturedSecond as NewsFeedProviderFactory?,
                obj as URL?
            )
            else -> BookMetadataProvider.`$r8$lambda$PcFLyO_ngOcnpus_8RYqAKlRfa8`(
                captured as BookMetadataProvider?,
                capturedSecond as Collection<*>?,
                obj as Unit?
            )
        }
    }
}
