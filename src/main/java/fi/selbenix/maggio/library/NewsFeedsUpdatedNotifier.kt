package fi.selbenix.maggio.library

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Tells the news screens that the news feeds were updated on foregrounding.
 */
class NewsFeedsUpdatedNotifier {
    private val newsFeedsUpdated = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun getNewsFeedsUpdated(): SharedFlow<Unit> = newsFeedsUpdated

    fun feedsUpdated() {
        newsFeedsUpdated.tryEmit(Unit)
        UpdateNewsFeedsNotifier.feedsUpdated()
    }
}
