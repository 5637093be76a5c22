package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shared executors: the main thread, one serial file-system thread, one serial CPU thread and a
 * CPU pool sized to the processor count.
 */
object ExecutorPool {
    val uiExecutor: Executor = UiThreadExecutor
    val fsExecutor: Executor = Executors.newSingleThreadExecutor(threadFactory("fs"))
    val cpuExecutor: Executor = Executors.newSingleThreadExecutor(threadFactory("cpu"))
    val cpuPoolExecutor: Executor = Executors.newFixedThreadPool(
        Runtime.getRuntime().availableProcessors().coerceAtLeast(2),
        threadFactory("cpu-pool")
    )

    @JvmName("fsExecutor")
    fun getFsExecutor(): Executor = fsExecutor

    @JvmName("cpuPoolExecutor")
    fun getCpuPoolExecutor(): Executor = cpuPoolExecutor

    private fun threadFactory(name: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { runnable ->
            Thread(runnable, "richie-$name-${count.incrementAndGet()}").apply { isDaemon = true }
        }
    }
}
