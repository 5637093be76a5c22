package fi.selbenix.maggio.library.news

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * The feed of one section URL, kept up to date by downloads.
 */
interface NewsFeedProvider {
    val url: String
    val feed: NewsFeed?
    val feedUpdated: Flow<NewsFeed?>

    fun preload()

    fun update(force: Boolean = false)

    /**
     * The current feed, or the next one to arrive when there is none yet.
     */
    suspend fun observeFeed(): NewsFeed? = feed ?: feedUpdated.first()
}
