/*
 * Keeps the latest news feed for one URL and triggers downloads through a downloader that reports
 * back via onNewsFeedDownloaded. Callers use preload, update or updateOnlyIfNoContent, and each
 * either starts a download or, when updates are skipped, re-announces the current feed at once.
 * Every announcement goes to the registered listeners and to the feedUpdated flow. The updating
 * flag is set only by preload and cleared when a download result arrives.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.utils.RichieErrorReporting
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class NewsFeedProviderImpl(
    override val url: String,
    private val skipUpdatesWhenInvisible: Boolean,
    private val skipUpdatesInBackground: Boolean,
    private val appIsInBackgroundProvider: () -> Boolean,
    private val sectionIsVisibleProvider: () -> Boolean,
    newsFeedDownloaderFactory: (NewsFeedDownloader.Listener) -> NewsFeedDownloader
) : NewsFeedProvider, NewsFeedDownloader.Listener {

    override var feed: NewsFeed? = null
        private set

    private val newsFeedUpdateListeners = ArrayList<NewsFeedUpdateListener>()
    private val newsFeedDownloader: NewsFeedDownloader = newsFeedDownloaderFactory(this)
    private var updating = false
    /**
     * With no replay and one buffer slot that drops the oldest value, tryEmit always succeeds. A
     * slow collector sees only the newest feed, and a late subscriber gets nothing until the next
     * update.
     */
    private val feedUpdatedPublisher = MutableSharedFlow<NewsFeed?>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val feedUpdated: Flow<NewsFeed?> = feedUpdatedPublisher

    private fun postFeedUpdated(feed: NewsFeed?) {
        // Iterating over a copy lets a listener remove itself during its callback, as the
        // completion listener in NewsFeedsUpdater does.
        for (listener in ArrayList(newsFeedUpdateListeners)) {
            listener.onNewsFeedUpdated(url, feed)
        }
        feedUpdatedPublisher.tryEmit(feed)
    }

    private fun skipBackgroundUpdate(): Boolean {
        return skipUpdatesInBackground && appIsInBackgroundProvider()
    }

    private fun skipInvisibleUpdate(): Boolean {
        return skipUpdatesWhenInvisible && !sectionIsVisibleProvider()
    }

    /**
     * For example, if skipUpdatesInBackground is true and the app is in the background, updates
     * are skipped whatever the section's visibility.
     */
    private fun skipUpdate(): Boolean {
        return skipBackgroundUpdate() || skipInvisibleUpdate()
    }

    private fun updateContent(force: Boolean) {
        newsFeedDownloader.download(force)
    }

    fun addListener(listener: NewsFeedUpdateListener) {
        newsFeedUpdateListeners.add(listener)
    }

    override fun onNewsFeedDownloaded(feed: NewsFeed?) {
        updating = false

        // A null result keeps the previous feed, so listeners receive the old feed (possibly null)
        // rather than losing content.
        if (feed != null) {
            this.feed = feed


            RichieErrorReporting.addBreadcrumb("Feed $url has been updated with ${feed.items?.size} items")
        } else {
            RichieErrorReporting.addBreadcrumb("Feed $url has been updated with a null")
        }

        postFeedUpdated(this.feed)
    }

    override fun preload() {
        if (skipUpdate()) {
            postFeedUpdated(feed)
            return
        }

        if (updating) {
            return
        }

        updating = true
        updateContent(false)
    }

    fun removeListener(listener: NewsFeedUpdateListener) {
        newsFeedUpdateListeners.remove(listener)
    }

    override fun update(force: Boolean) {
        // Force bypasses both skip checks, and the updating flag is neither checked nor set on
        // this path.
        if (!force && skipUpdate()) {
            postFeedUpdated(feed)
        } else {
            updateContent(true)
        }
    }

    fun updateOnlyIfNoContent(force: Boolean) {
        if (skipUpdate()) {
            postFeedUpdated(feed)
            return
        }
        // If a download is running and feed is still null, nothing is posted here, because that
        // download will announce its own result.
        if (feed == null && !updating) {
            if (force) {
                updateContent(true)
            } else {
                preload()
            }
        } else if (feed != null) {
            postFeedUpdated(feed)
        }
    }

    interface NewsFeedUpdateListener {
        open fun  onNewsFeedUpdated(url: String, feed: NewsFeed?)
    }
}
