/*
 * Helpers over RxJava 2 and coroutines: subscribeBy overloads with named, defaulted callbacks;
 * promise-style callbacks on a cached Single; emitter and SingleSubject calls that are skipped
 * once the receiver is done; and bridges between Single and suspend code both ways.
 */
package fi.selbenix.common.rx

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.SingleSubject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Passing this stub still gives subscribe an error consumer, so an unhandled error is dropped
 * rather than reported as not implemented.
 */
private val onErrorStub: (Throwable) -> Unit = { }
private val onCompleteStub: () -> Unit = { }

fun <T> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onSuccess: (T) -> Unit = { }
): Disposable = subscribe({ onSuccess(it) }, { onError(it) })

fun <T> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onNext: (T) -> Unit = { }
): Disposable = subscribe({ onNext(it) }, { onError(it) }, { onComplete() })

fun Completable.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub
): Disposable = subscribe({ onComplete() }, { onError(it) })

fun Disposable.disposeIn(compositeDisposable: CompositeDisposable) {
    compositeDisposable.add(this)
}

/** Marks a subscription that is meant to run to its end with nobody keeping it. */
@Suppress("UnusedReceiverParameter")
fun Disposable.ignoreDisposable() = Unit

/**
 * Promise-style callbacks. Each returns the cached source, so chained callbacks share one run of
 * it; the outcome a callback does not handle is ignored.
 */
fun <T> Single<T>.success(block: (T) -> Unit): Single<T> {
    // cache() subscribes upstream on its first subscriber and replays the outcome, so this
    // subscription starts the work once.
    val cached = cache()
    cached.subscribe({ block(it) }, { })
    return cached
}

fun <T> Single<T>.error(block: (Throwable) -> Unit): Single<T> {
    val cached = cache()
    cached.subscribe({ }, { block(it) })
    return cached
}

fun <T> Single<T>.always(block: (T?, Throwable?) -> Unit): Single<T> {
    val cached = cache()
    cached.subscribe({ block(it, null) }, { block(null, it) })
    return cached
}

fun <T : Any> SingleEmitter<T>.onSuccessIfNotDisposed(value: T) {
    if (!isDisposed) onSuccess(value)
}

/**
 * Checking first keeps an error after disposal from going to RxJavaPlugins as undeliverable.
 */
fun <T> SingleEmitter<T>.onErrorIfNotDisposed(error: Throwable) {
    if (!isDisposed) onError(error)
}

fun <T : Any> SingleSubject<T>.onSuccessIfNotDisposed(value: T) {
    if (!isCompleted) onSuccess(value)
}

/**
 * The same check for a subject that already holds a value or an error.
 */
fun <T> SingleSubject<T>.onErrorIfNotDisposed(error: Throwable) {
    if (!isCompleted) onError(error)
}

/** True once the subject holds a value or an error. */
val SingleSubject<*>.isCompleted: Boolean
    get() = hasValue() || hasThrowable()

suspend fun <T> Single<T>.valueOrThrow(): T = suspendCancellableCoroutine { continuation ->
    val disposable = subscribe(
        { value -> continuation.resume(value) },
        { error -> continuation.resumeWithException(error) }
    )
    // Disposing here stops the upstream work when the waiting coroutine is cancelled.
    continuation.invokeOnCancellation { disposable.dispose() }
}

suspend fun <T> Single<T>.valueOrNull(): T? = valueResult().getOrNull()

suspend fun <T> Single<T>.valueResult(): Result<T> = try {
    Result.success(valueOrThrow())
} catch (e: kotlinx.coroutines.CancellationException) {
    throw e
} catch (e: Throwable) {
    Result.failure(e)
}

/** A cold Single: each subscription runs the block in the scope; disposing cancels it. */
fun <T : Any> coroutineSingle(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Single<T> =
    Single.create { emitter ->
        val job = scope.launch {
            try {
                emitter.onSuccess(block())
            } catch (e: Throwable) {
                // When the Single is disposed, the job's CancellationException lands here and
                // tryOnError drops it, as the subscriber has gone.
                emitter.tryOnError(e)
            }
        }
        emitter.setCancellable { job.cancel() }
    }

/**
 * Without a distinct JVM name this extension and the top-level coroutineSingle would clash, both
 * taking a CoroutineScope and a block.
 */
@JvmName("coroutineSingleInScope")
fun <T : Any> CoroutineScope.coroutineSingle(block: suspend CoroutineScope.() -> T): Single<T> =
    coroutineSingle(this, block)
