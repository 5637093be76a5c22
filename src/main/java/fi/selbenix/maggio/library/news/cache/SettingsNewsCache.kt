/*
 * Runs a user-started offline news caching job and a cache deletion, and exposes their progress as
 * a status flow. A private state flow holds the current phase, and for caching it also holds the
 * running job. Calls to cache, cancel and delete move that state between phases, and a completion
 * handler or the end of deletion returns it to Inactive. Observers see only the job-free
 * CachingStatus, which is re-emitted on state changes and on refresh. An analytics helper listens
 * to that same flow.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.coroutines.launchWithOuterScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.sample

class SettingsNewsCache(
    scope: CoroutineScope,
    analytics: EventWriter,
    private val newsCache: NewsCache,
    private val manualNewsOfflinePrecacher: ManualNewsOfflinePrecacher
) {
    interface CachingStatus {
        data object Inactive : CachingStatus
        data class IsCaching(val progress: Double) : CachingStatus
        data class IsCancelling(val progress: Double) : CachingStatus
        data object IsDeleting : CachingStatus
    }

    /**
     * Reports zero when the cache has no known file size.
     */
    val cacheSize: Long get() = newsCache.fileSize ?: 0L

    private val scope = CoroutineScope(scope.coroutineContext + Dispatchers.Default)
    private val stateFlow = MutableStateFlow<State>(State.Inactive)

    private val newsCacheAnalytics = SettingsNewsCacheAnalytics(
        { cacheSize },
        analytics,
        scope
    )

    /**
     * The one-slot buffer lets tryEmit succeed without a collector ready to receive; a refresh is
     * dropped only while an earlier one is still buffered.
     */
    private val refreshes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * A refresh tick re-emits the current state, so observers read it and the cache size again
     * even when the state has not changed.
     */
    val cachingStatus: Flow<CachingStatus> = merge(stateFlow, refreshes.map { stateFlow.value }).map { it.cachingStatus }

    /**
     * Has observers read the status (and the cache size) again, e.g. after an automatic precache.
     */
    fun refresh() {
        refreshes.tryEmit(Unit)
    }

    fun cache() {
        // Caching starts only from Inactive, so a second tap cannot start a parallel job.
        if (!stateFlow.value.isInactive()) return

        val job = scope.launchWithOuterScope {
            // Sampling every 100 ms limits how often progress updates reach the state.
            manualNewsOfflinePrecacher.cache().sample(100).collect { progress ->
                updateCacheProgress(progress)
            }
        }.apply {
            invokeOnCompletion { stateFlow.value = State.Inactive }
        }

        stateFlow.value = State.IsCaching(
            Caching(0.0, job)
        )
        if (job.isCompleted) stateFlow.value = State.Inactive
    }

    /**
     * The job's completion handler later moves the state from IsCancelling to Inactive.
     */
    fun cancel() = (stateFlow.value as? State.IsCaching)?.let {
        it.caching.job.cancel()
        stateFlow.value = State.IsCancelling(it.caching)
    } ?: Unit

    fun delete() {
        stateFlow.value = State.IsDeleting
        scope.launchWithOuterScope {
            runCatching {
                newsCache.deleteAll()
                newsCache.vacuum()
            }.onFailure(Log::warn)
            // Runs whether or not deletion failed.
            stateFlow.value = State.Inactive
        }
    }

    init {
        // Must come after cachingStatus is declared, since initializers run in order.
        newsCacheAnalytics.listenTo(cachingStatus)
    }

    private fun updateCacheProgress(progress: ManualNewsOfflinePrecacher.CacheProgress) {
        stateFlow.value = stateFlow.value.updateCacheProgress(progress)
    }

    sealed class State {
        data object Inactive : State()
        data class IsCaching(val caching: Caching) : State()
        data class IsCancelling(val caching: Caching) : State()
        data object IsDeleting : State()

        // Status exposed to observers, without the running job
        val cachingStatus: CachingStatus get() = when (this) {
            is Inactive -> CachingStatus.Inactive
            is IsCaching -> CachingStatus.IsCaching(caching.progress)
            is IsCancelling -> CachingStatus.IsCancelling(caching.progress)
            is IsDeleting -> CachingStatus.IsDeleting
        }

        fun updateCacheProgress(progress: ManualNewsOfflinePrecacher.CacheProgress): State {
            // Late progress after a cancel cannot overwrite IsCancelling.
            if (this !is IsCaching) return this

            // Failed items count as done, so completed 3, failed 1 and total 8 give 0.5. A total
            // of zero gives 0.0 instead of dividing by zero.
            val doubleProgress = if (progress.total > 0) {
                (progress.completed + progress.failed).toDouble() / progress.total.toDouble()
            } else {
                0.0
            }

            return IsCaching(caching.copy(progress = doubleProgress))
        }

        fun isInactive(): Boolean = this is Inactive
    }

    data class Caching(val progress: Double, val job: Job)
}
