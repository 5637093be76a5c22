/*
 * Drives a SwipeRefreshLayout spinner from the editions feed. The controller waits for
 * Provider.editionsStandalone, and if that is null nothing is wired up. A pull runs
 * suspendUpdateFeed in the caller's coroutine scope with the spinner on, while a collector of
 * updateCycleFlow turns the spinner on only during UPDATING. Both jobs run in the given scope, so
 * cancelling the scope stops both.
 */
package fi.selbenix.maggio.library.ui

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class RefreshableEditionsContainerController(val swipeRefreshLayout: SwipeRefreshLayout, private val coroutineScope: CoroutineScope) {
    init {
        Provider.editionsStandalone.get { editionsStandalone ->
            if (editionsStandalone != null) {
                swipeRefreshLayout.setOnRefreshListener {
                    coroutineScope.launch {
                        refreshStandalone(editionsStandalone, this@RefreshableEditionsContainerController)
                    }
                }

                editionsStandalone.updateCycleFlow.onEach { updateCycle ->
                    onUpdateCycle(this@RefreshableEditionsContainerController, updateCycle)
                }.launchIn(coroutineScope)
            }
        }
    }
}

/** Pull to refresh: updates the editions feed; the spinner stops when the update cycle ends. */
internal suspend fun refreshStandalone(editionsStandalone: EditionsStandalone, controller: RefreshableEditionsContainerController) {
    // Turned on before the suspending update and off once it returns; meanwhile onUpdateCycle may
    // also set it from the flow.
    controller.swipeRefreshLayout.isRefreshing = true
    editionsStandalone.suspendUpdateFeed()
    controller.swipeRefreshLayout.isRefreshing = false
}

/** Mirrors the feed's update cycle in the refresh spinner. */
internal fun onUpdateCycle(controller: RefreshableEditionsContainerController, state: EditionsStandalone.UpdateCycleState) {
    // Any state other than UPDATING turns the spinner off.
    controller.swipeRefreshLayout.isRefreshing = state == EditionsStandalone.UpdateCycleState.UPDATING
}
