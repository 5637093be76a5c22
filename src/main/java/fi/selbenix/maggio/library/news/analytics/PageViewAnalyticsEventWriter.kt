/*
 * Records article page-view analytics. Each navigation first sends the page view still pending,
 * with its measured duration, and then writes a "page view started" event at once. A matching
 * "page view" event is held back until the next navigation or close. Navigation work runs on a CPU
 * executor, while onClose sends on the caller's thread. The pending event and its start time are
 * shared state guarded by this object's monitor, through @Synchronized and synchronized(this).
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.ui.NavigationSource
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class PageViewAnalyticsEventWriter : PageViewEventListener {

    private val backgroundExecutor = ExecutorPool.cpuExecutor

    /**
     * The event waiting for its duration; null when nothing is pending, and it is cleared together
     * with the start time.
     */
    private var pendingPageViewEvent: Event? = null
    /**
     * A System.nanoTime value taken when the pending view began; 0 marks that no view is being
     * timed.
     */
    private var pendingPageViewEventStartTime: Long = 0

    override fun onClose() {
        // Runs directly on the calling thread rather than on backgroundExecutor.
        sendPendingEvent()
    }

    override fun onNavigatedToPage(
        article: NewsArticle,
        navigationSource: NavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticleForPeriod: Int,
        paymeterConsumed: Boolean,
    ) {
        backgroundExecutor.execute {
            // The previous page is sent first so its duration ends at this navigation and the slot
            // is empty when the new event arrives; otherwise the new event would be dropped with
            // an error log.
            sendPendingEvent()
            addEvent(
                article = article,
                source = navigationSource,
                gesture = gesture,
                section = section,
                paymeterRemainingCount = paymeterRemainingCount,
                paymeterConsumedCount = paymeterConsumedCount,
                freeArticleForPeriod = freeArticleForPeriod,
                paymeterConsumed = paymeterConsumed,
            )
        }
    }

    override fun onNavigatedToPageWithOverlay(article: NewsArticle) {
        backgroundExecutor.execute {
            // Overlay pages only close out the previous view and store no new pending event, so
            // time spent behind the overlay is never timed.
            sendPendingEvent()
            LibraryAnalytics.write(
                Event.create("Paymeter overlay: Display").libraryEventWithArticleParameters(
                    publisherID = article.publisherId,
                    contentHash = article.contentHash,
                ),
            )
        }
    }

    @Synchronized
    private fun addEvent(
        article: NewsArticle,
        source: NavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticleForPeriod: Int,
        paymeterConsumed: Boolean,
    ) {
        // The start time is taken before the events are built, so the duration also covers their
        // asynchronous creation.
        pendingPageViewEventStartTime = System.nanoTime()
        Event
            .create("Article: page view started")
            .withAttribute("Gesture", gesture.value)
            .withAttribute("NavigationSource", source.stringRepresentation().lowercase(Locale.ROOT))
            .withAttribute("Section", section)
            .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
            .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
            .withAttribute("FreeArticlesForPeriod", freeArticleForPeriod)
            .withAttribute("PaymeterConsumed", paymeterConsumed)
            .apply {
                // Only push-notification sources carry the extra attribute, taken from
                // source.data.
                if (source is NavigationSource.PushNotification) {
                    setAttribute("push_notification", source.data)
                }
            }
            .libraryEventWithArticleParameters(
                publisherID = article.publisherId,
                contentHash = article.contentHash,
            )
            .subscribeBy(
                onSuccess = { LibraryAnalytics.write(it) },
                onError = { Log.warn("Failed to create event for $article: $it") },
            )

        // Built with the same attributes as the start event but without push_notification; it is
        // stored rather than written.
        Event
            .create("Article: page view")
            .withAttribute("Gesture", gesture.value)
            .withAttribute("NavigationSource", source.stringRepresentation().lowercase(Locale.ROOT))
            .withAttribute("Section", section)
            .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
            .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
            .withAttribute("FreeArticlesForPeriod", freeArticleForPeriod)
            .withAttribute("PaymeterConsumed", paymeterConsumed)
            .libraryEventWithArticleParameters(
                publisherID = article.publisherId,
                contentHash = article.contentHash,
            )
            .subscribeBy(
                onSuccess = { event ->
                    // The page view event is kept until the next navigation or close, so its duration can be added
                    // It arrives on the main thread, so it is stored under the lock that sendPendingEvent takes.
                    synchronized(this@PageViewAnalyticsEventWriter) {
                        val existing = pendingPageViewEvent
                        // A still-pending older event wins, and the newer one is discarded.
                        if (existing != null) {
                            Log.error("Have an existing pending page view event $existing, not storing a new one")
                        } else {
                            pendingPageViewEvent = event
                        }
                    }
                },
                onError = {
                    Log.warn("Failed to create event for $article: $it")
                },
            )
    }

    @Synchronized
    private fun sendPendingEvent() {
        val event = pendingPageViewEvent
        if (event == null) {
            return
        }

        // A start time of 0 means no view is being timed, so nothing is sent.
        if (pendingPageViewEventStartTime == 0L) {
            return
        }
        val timeDiff = System.nanoTime() - pendingPageViewEventStartTime
        // toSeconds truncates, so 2,500,000,000 ns gives a duration of 2.
        val pageViewDuration = TimeUnit.NANOSECONDS.toSeconds(timeDiff)
        event.withAttribute("PageViewDuration", pageViewDuration).let {
            LibraryAnalytics.write(it)
        }
        // Both fields are reset so the next stored event starts from an empty slot.
        pendingPageViewEvent = null
        pendingPageViewEventStartTime = 0L
    }
}
