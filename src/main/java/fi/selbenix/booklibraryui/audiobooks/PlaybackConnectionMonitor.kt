/*
 * Sorts playback exceptions into NO_NETWORK, NETWORK_ERROR or NONE, and provides a Single that
 * succeeds once an internet connection is available. errorReason checks connectivity before the
 * exception type. waitForConnection stores its Single in waitingForConnection, so calls made
 * before that wait finishes get the same instance. The field is cleared when the wait succeeds, by
 * stopWaitingForConnection, or by onDestroy, which also turns off the provider's monitoring.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.datasource.HttpDataSource
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.DownloadError
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

class PlaybackConnectionMonitor(
    private val networkStateProvider: NetworkStateProvider,
) {
    private var waitingForConnection: Single<Unit>? = null
    val connectionListener: Observable<Boolean> = networkStateProvider.connectionListener

    fun errorReason(exception: Throwable): ErrorReason {
        // While offline, every exception maps to NO_NETWORK; for example, a 503 response becomes
        // NO_NETWORK rather than NETWORK_ERROR.
        if (networkStateProvider.isInternetConnectionAvailable().not()) {
            return ErrorReason.NO_NETWORK
        }
        return when (exception) {
            is AudiobooksError.BadHttpStatus -> {
                // For example, status 503 gives NETWORK_ERROR, while 404 gives NONE.
                if (exception.statusCode >= 500) {
                    ErrorReason.NETWORK_ERROR
                } else {
                    ErrorReason.NONE
                }
            }
            is HttpDataSource.HttpDataSourceException -> ErrorReason.NETWORK_ERROR
            is SocketTimeoutException -> ErrorReason.NETWORK_ERROR
            is DownloadError -> ErrorReason.NETWORK_ERROR
            is SSLException -> ErrorReason.NETWORK_ERROR
            // Only a plain IOException counts as a network error, not its subclasses
            is IOException -> {
                // The exact class name is compared, so a subclass such as FileNotFoundException
                // falls through to NONE.
                if (exception::class.java.name == "java.io.IOException") {
                    ErrorReason.NETWORK_ERROR
                } else {
                    ErrorReason.NONE
                }
            }
            else -> ErrorReason.NONE
        }
    }

    enum class ErrorReason {
        NO_NETWORK,
        NETWORK_ERROR,
        NONE,
    }

    fun onDestroy() {
        stopWaitingForConnection()
        networkStateProvider.isMonitoringEnabled = false
    }

    fun stopWaitingForConnection() {
        waitingForConnection = null
    }

    fun waitForConnection(): Single<Unit> {
        Log.debug { "Waiting for connection" }
        // A cached Single is returned as it is, even if connectivity has changed since it was
        // built.
        return waitingForConnection ?: run {
            if (networkStateProvider.isInternetConnectionAvailable()) {
                Log.debug { "Connection already available, delaying" }
                Single.just(Unit)
                    // Emit after a one second delay on the UI executor
                    .delay(1, TimeUnit.SECONDS, Schedulers.from(ExecutorPool.uiExecutor))
                    .doOnSuccess { waitingForConnection = null }
            } else {
                // Complete on the first event reporting an available connection
                networkStateProvider
                    .connectionListener
                    .filter { it }
                    .map {
                        // The field is cleared on success, so the next call builds a fresh Single
                        // instead of reusing the completed one.
                        waitingForConnection = null
                        Log.debug { "Connection available" }
                    }
                    .firstOrError()
            }.also { waitingForConnection = it }
        }
    }
}
