/*
 * Tracks whether content is ready, waiting or failed, and starts out waiting. Each internal
 * transition sets the state, calls every registered listener and then publishes the state to a
 * StateFlow. A StateFlow skips equal values, so its collectors can miss a repeated transition that
 * the listeners still receive.
 */
package fi.selbenix.booklibraryui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ContentState {
    enum class State {
        READY, WAITING, FAILED
    }

    var state: State = State.WAITING
        private set

    private val listeners = mutableSetOf<((State) -> Unit)>()

    private val mutableContentStateFlow = MutableStateFlow(state)
    val contentStateFlow: StateFlow<State> = mutableContentStateFlow.asStateFlow()

    private fun notifyListeners() {
        // Iterating over a copy lets a listener add or remove listeners during its callback.
        for (listener in listeners.toSet()) {
            listener.invoke(this.state)
        }
        mutableContentStateFlow.value = state
    }

    internal fun onContentReady() {
        this.state = State.READY
        this.notifyListeners()
    }

    internal fun onContentWaitingForUpdate() {
        this.state = State.WAITING
        this.notifyListeners()
    }

    internal fun onContentFetchFailed() {
        this.state = State.FAILED
        this.notifyListeners()
    }

    fun addListener(listener: (State) -> Unit) {
        this.listeners.add(listener)
    }

    fun removeListener(listener: (State) -> Unit) {
        this.listeners.remove(listener)
    }
}
