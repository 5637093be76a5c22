/*
 * Uses a SwipeRefreshLayout as a loading indicator that follows
 * RemoteDataUpdateCoordinator.isUpdating. Both the start and finish callbacks re-read that flag
 * through one method, which shows and spins the view while updating and hides it otherwise. A null
 * view turns every call into a no-op.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import fi.selbenix.maggio.library.standalone.R

class RemoteDataUpdatingIndicatorController(
        private val remoteDataLoadingIndicatorView: SwipeRefreshLayout?,
        context: Context,
        private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator) : RemoteDataUpdateCoordinator.RemoteDataUpdateCoordinatorListener {

    init {
        val resources = context.resources
        val dimenSize = resources.getDimensionPixelSize(R.dimen.m_remote_data_loading_indicator_start_position)
        // Start and end offsets are the same dimension, so the spinner sits at one fixed position;
        // false means it is not scaled.
        remoteDataLoadingIndicatorView?.setProgressViewOffset(false,  dimenSize, dimenSize)
        // Syncs at construction so an update already running shows at once.
        updateIndicator()
    }

    private fun updateIndicator() {
        val remoteDataLoadingIndicatorView = remoteDataLoadingIndicatorView ?: return
        // Reads the coordinator's flag rather than trusting which callback fired, so both events
        // share one path.
        if (remoteDataUpdateCoordinator.isUpdating) {
            remoteDataLoadingIndicatorView.visibility = View.VISIBLE
            remoteDataLoadingIndicatorView.isRefreshing = true
        } else {
            remoteDataLoadingIndicatorView.visibility = View.GONE
            remoteDataLoadingIndicatorView.isRefreshing = false
        }
    }

    override fun onFinishedUpdatingData() {
        updateIndicator()
    }

    override fun onStartedUpdatingData() {
        updateIndicator()
    }
}
