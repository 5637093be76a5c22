package fi.selbenix.maggio.library.ui

/**
 * Counts the remote data updates (news feeds, editions feed) in progress and tells the listeners
 * when updating starts and ends.
 */
class RemoteDataUpdateCoordinator {
    interface RemoteDataUpdateCoordinatorListener {
        fun onStartedUpdatingData()

        fun onFinishedUpdatingData()
    }

    private val listeners = mutableSetOf<RemoteDataUpdateCoordinatorListener>()
    private var runningUpdates = 0

    val isUpdating: Boolean get() = runningUpdates > 0

    fun addListener(listener: RemoteDataUpdateCoordinatorListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: RemoteDataUpdateCoordinatorListener) {
        listeners.remove(listener)
    }

    fun onStartedUpdatingData() {
        runningUpdates++
        listeners.toList().forEach { it.onStartedUpdatingData() }
    }

    fun onFinishedUpdatingData() {
        if (runningUpdates > 0) runningUpdates--
        listeners.toList().forEach { it.onFinishedUpdatingData() }
    }
}
