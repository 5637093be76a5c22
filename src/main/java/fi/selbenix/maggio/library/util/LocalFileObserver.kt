package fi.selbenix.maggio.library.util

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Waits on [scheduler] for the file at [filePath] to appear (e.g. an asset still downloading) and
 * then calls [onFileFound] once on [callbackExecutor]. It gives up after [timeoutMillis], as the
 * reads waiting on the file do.
 */
class LocalFileObserver(
    private val filePath: String,
    private val scheduler: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    private val onFileFound: () -> Unit,
    private val timeoutMillis: Long = 60_000,
) {
    private val deadline = System.currentTimeMillis() + timeoutMillis

    init {
        check()
    }

    private fun check() {
        when {
            File(filePath).exists() -> callbackExecutor.execute(onFileFound)
            System.currentTimeMillis() < deadline -> scheduler.schedule(::check, POLL_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
        }
    }

    private companion object {
        const val POLL_INTERVAL_MILLIS = 50L
    }
}
