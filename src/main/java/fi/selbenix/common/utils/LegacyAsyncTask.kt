@file:JvmName("LegacyAsyncTask")

package fi.selbenix.common.utils

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor

/**
 * backgroundBlock runs on the given executor, or on the io scheduler when none is given. mainBlock
 * then runs on ExecutorPool.uiExecutor. Disposing the result skips work that has not run yet.
 */
@JvmOverloads
fun <T> asyncTask(
    backgroundBlock: () -> T,
    mainBlock: (T) -> Unit = { },
    executor: Executor? = null
): Disposable =
    Single.just(Unit)
        .observeOn(executor?.let(Schedulers::from) ?: Schedulers.io())
        .map { Optional(backgroundBlock.invoke()) }
        .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
        .subscribeBy(
            onError = { throw it },
            onSuccess = {
                @Suppress("UNCHECKED_CAST")
                mainBlock(it.value as T)
            }
        )

@JvmOverloads
fun voidAsyncTask(
    backgroundBlock: () -> Unit,
    mainBlock: () -> Unit,
    executor: Executor? = null
): Disposable = asyncTask(backgroundBlock, { mainBlock() }, executor)

fun voidAsyncTask(backgroundBlock: () -> Unit, executor: Executor? = null): Disposable =
    voidAsyncTask(backgroundBlock, { }, executor)
