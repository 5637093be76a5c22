/*
 * Provides thin wrappers over kotlinx.coroutines builders that run a block with the builder's
 * scope as receiver and return its result, Job or Deferred. The file-level JvmName gives Java
 * callers a fixed class name.
 */
@file:JvmName("CoroutineUtilsKt")

package fi.selbenix.common.coroutines

import java.util.concurrent.Executor

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Blocks the calling thread until block and all its child coroutines finish.
 */
fun <T> runBlockingWithOuterScope(block: suspend CoroutineScope.() -> T): T = runBlocking(EmptyCoroutineContext) {
  return@runBlocking block()
}

fun <T> CoroutineScope.asyncWithOuterScope(block: suspend CoroutineScope.() -> T): Deferred<T> = async {
  return@async block()
}

fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job = launch {
  block()
}

/**
 * Without this name, the scope-parameter form would compile to the same JVM signature as the
 * extension above, which also takes the scope first.
 */
@JvmName("launchWithOuterScopeIn")
fun launchWithOuterScope(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
  scope.launchWithOuterScope(block)

/**
 * Runs block on a dispatcher backed by executor, then resumes in the caller's context with the
 * result.
 */
suspend fun <T> withExecutorContext(executor: Executor, block: suspend CoroutineScope.() -> T): T = withContext(executor.asCoroutineDispatcher()) {
  return@withContext block()
}

suspend fun <T> withOuterScopeContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T) = withContext(context) {
  block()
}
