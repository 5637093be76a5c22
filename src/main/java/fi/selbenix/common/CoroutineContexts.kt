/*
 * Wraps the shared executors as coroutine contexts, so work sent to fs or cpu runs one task at a
 * time on their single threads.
 */
package fi.selbenix.common

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

/** Dispatchers over the shared executors. */
object CoroutineContexts {
    val fs: CoroutineContext = ExecutorPool.fsExecutor.asCoroutineDispatcher()
    val cpu: CoroutineContext = ExecutorPool.cpuExecutor.asCoroutineDispatcher()
    val cpuPool: CoroutineContext = ExecutorPool.cpuPoolExecutor.asCoroutineDispatcher()
    /**
     * Network work uses the coroutine library's IO dispatcher rather than an ExecutorPool
     * executor.
     */
    val network: CoroutineContext = Dispatchers.IO
}
