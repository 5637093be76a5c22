package fi.selbenix.maggio.library.news

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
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
     * Downloads the feed again and waits for the result, which feedUpdated also hands to its
     * collectors (the offline precacher waits there for the section's feed).
     */
    suspend fun observeFeed(): NewsFeed? = coroutineScope {
        val next = async(start = CoroutineStart.UNDISPATCHED) { feedUpdated.first() }
        update(force = true)
        next.await()
    }
}
