/*
 * Keeps one pending timer per request on a shared scheduler; start and each progress call cancel
 * it and schedule a new one for the download's callTimeout in milliseconds. If the timer runs
 * before didComplete, the download's timeout() is called once; after didComplete no timer is
 * scheduled again.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Watches one request: when the server gives no sign of progress (response, redirect, data) for
 * the download's call timeout, the request is ended as timed out.
 */
internal class CronetRequestTimeoutHandler(private val download: URLDownload) {
    private var pending: ScheduledFuture<*>? = null
    private var completed = false

    @Synchronized
    fun start() = restart()

    fun didReceiveResponse() = restart()

    fun didStartReading() = restart()

    fun didRead() = restart()

    @Synchronized
    fun didComplete() {
        completed = true
        pending?.cancel(false)
        pending = null
    }

    @Synchronized
    private fun restart() {
        if (completed) return
        pending?.cancel(false)
        val timeout = download.callTimeout
        // A callTimeout of zero or less leaves no timer, so the request never times out.
        if (timeout <= 0) return
        pending = timer.schedule({ fire() }, timeout.toLong(), TimeUnit.MILLISECONDS)
    }

    private fun fire() {
        synchronized(this) {
            if (completed) return
            completed = true
        }
        Log.debug { "Request timed out: ${download.URL}" }
        download.timeout()
    }

    private companion object {
        val timer = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "urldownload-timeout").apply { isDaemon = true }
        }
    }
}
