/*
 * Supplies a swiper's entry list that starts with one given article and grows with batches fetched
 * from a sequence source as the user nears the end. The private state field is a three-kind state
 * machine that keeps fetches from overlapping: showing an entry near the end switches to waiting
 * and launches a coroutine on the given scope, which appends the batch and switches to having
 * entries. Removals also run on that scope and work on a copy of the list. Each change is reported
 * through sendEvent, which does nothing until a caller assigns it.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NewsArticleFragmentArticlesSwiper2(
    val sequenceSource: NewsArticleSequenceSource,
    initialArticle: NewsArticleIdentification,
    val scope: CoroutineScope
) : NewsArticleFragmentArticles {
    sealed interface State {
        val entries: List<NewsArticleFragmentArticles.SwiperEntry>
        val latestVisibleArticle: NewsArticleIdentification?

        data class Initial(
            override val entries: List<NewsArticleFragmentArticles.SwiperEntry>,
            override val latestVisibleArticle: NewsArticleIdentification?
        ) : State

        data class WaitingForMoreEntries(
            override val entries: List<NewsArticleFragmentArticles.SwiperEntry>,
            override val latestVisibleArticle: NewsArticleIdentification?
        ) : State

        data class HasEntries(
            override val entries: List<NewsArticleFragmentArticles.SwiperEntry>,
            override val latestVisibleArticle: NewsArticleIdentification?
        ) : State
    }

    /**
     * Starts with only the initial article, with an empty top section name and no latest visible
     * article.
     */
    private var state: State =
        State.Initial(
            entries = listOf(
                NewsArticleFragmentArticles.SwiperEntry.Article(
                    article = initialArticle,
                    topSectionName = ""
                )
            ),
            latestVisibleArticle = null
        )

    var sendEvent: (NewsArticleFragmentArticles.Event) -> Unit = { }

    override val entries: List<NewsArticleFragmentArticles.SwiperEntry>
        get() = state.entries

    override fun tabIdForArticle(article: NewsArticle): String? =
        null

    override fun didShowEntryAt(position: Int) {
        // Example: with 10 entries, showing position 8 gives distance 1 and triggers a fetch,
        // while position 7 gives 2 and does not.
        val distanceToTheEnd = (entries.size - 1) - position
        if (distanceToTheEnd <= 1) {
            readNextBatch()
        }
    }

    override fun removeEntry(index: Int) {
        scope.launch {
            removeEntryWork(index)
        }
    }

    private fun readNextBatch() {
        // Moving to WaitingForMoreEntries before launching makes further calls return early until
        // the batch has been appended.
        state = when (val state = this.state) {
            is State.Initial ->
                State.WaitingForMoreEntries(state.entries, state.latestVisibleArticle)
            is State.HasEntries ->
                State.WaitingForMoreEntries(state.entries, state.latestVisibleArticle)
            is State.WaitingForMoreEntries ->
                return
        }

        scope.launch {
            val nextBatch = sequenceSource.nextBatch()

            val currentState = state

            // If the state is no longer waiting once the fetch returns, the batch is discarded and
            // no events are sent.
            if (currentState !is State.WaitingForMoreEntries) {
                Log.error("Unexpected state $currentState")
                return@launch
            }

            // Each fetched article becomes no entries if it lacks a publisher id, otherwise an
            // Article entry, followed by a SlotAd entry when it has an ad slot name.
            val newEntries = nextBatch.flatMap { article ->
                val publisherId = article.publisherId
                if (publisherId == null) {
                    Log.warn("Got a null publisherId from ASJS, skipping")
                    return@flatMap emptyList()
                }

                listOfNotNull(
                    NewsArticleFragmentArticles.SwiperEntry.Article(
                        article = NewsArticleIdentification(
                            publisherId = publisherId,
                            contentHash = article.contentHash
                        ),
                        topSectionName = article.topSectionName ?: ""
                    ),
                    // An article with an ad slot name is followed by a slot ad
                    article.adSlotName?.let {
                        NewsArticleFragmentArticles.SwiperEntry.SlotAd(it)
                    }
                )
            }

            // Example: 5 existing entries plus 3 new ones give EntriesAdded(5..7); an empty batch
            // gives 5..4, an empty range.
            val from = currentState.entries.size
            val entries = currentState.entries + newEntries
            val to = entries.size - 1
            val newState = State.HasEntries(entries, currentState.latestVisibleArticle)
            state = newState
            sendEvent(
              NewsArticleFragmentArticles.Event.EntriesAdded(from..to)
            )

            sendEvent(NewsArticleFragmentArticles.Event.StateUpdated)
        }
    }

    private fun removeEntryWork(index: Int) {
        // Works on a copy of the current list; removeAt throws inside the coroutine if the index
        // is outside 0 until size.
        val mutEntries = entries.toMutableList()
        mutEntries.removeAt(index)
        // Each branch keeps the state's kind and latest visible article, so a pending fetch stays
        // pending and can still append its batch.
        when (val state = state) {
            is State.HasEntries -> {
                state.copy(entries = mutEntries)
            }
            is State.Initial -> {
                state.copy(entries = mutEntries)
            }
            is State.WaitingForMoreEntries -> {
                state.copy(entries = mutEntries)
            }
        }.also { updatedState ->
            this.state = updatedState
            // EntryRemoved is sent before StateUpdated, the same order used after entries are
            // added.
            sendEvent(NewsArticleFragmentArticles.Event.EntryRemoved(index))
            sendEvent(NewsArticleFragmentArticles.Event.StateUpdated)
        }
    }
}
