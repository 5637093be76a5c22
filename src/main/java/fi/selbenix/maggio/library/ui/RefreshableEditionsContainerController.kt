package fi.selbenix.maggio.library.ui

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import fi.selbenix.maggio.library.Provider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class RefreshableEditionsContainerController(val swipeRefreshLayout: SwipeRefreshLayout, private val coroutineScope: CoroutineScope) {
    /**
     * Nothing is wired if the standalone instance is null. Both the refresh handler and the
     * update-cycle collection run in coroutineScope, so cancelling it stops them.
     */
    init {
        Provider.editionsStandalone.get { editionsStandalone ->
            if (editionsStandalone != null) {
                swipeRefreshLayout.setOnRefreshListener {
                    coroutineScope.launch {
                        refreshStandalone(editionsStandalone, this@RefreshableEditionsContainerController)
                    }
                }

                editionsStandalone.getUpdateCycleFlow().onEach { updateCycle ->
                    onUpdateCycle(this@RefreshableEditionsContainerController, updateCycle)
                }.launchIn(coroutineScope)
            }
        }
    }
}
