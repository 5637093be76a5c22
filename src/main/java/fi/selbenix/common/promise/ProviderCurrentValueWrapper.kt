/*
 * Keeps the latest value in a BehaviorSubject, so callers can read it directly, observe it, or
 * wait for the first value through a callback or a suspending call.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ProviderCurrentValueWrapper<T : Any> {
    private val subject = BehaviorSubject.create<T>()
    val observable = CurrentValueObservable(subject)
    val single: Single<T> get() = observable.take(1).singleOrError()
    val value: T? get() = observable.value

    fun last(block: (T) -> Unit) {
        value?.let {
            block(it)
            return
        }

        single.subscribeBy { block(it) }
    }

    fun update(value: T) {
        subject.onNext(value)
    }

    /**
     * Resumes at once if a value is already held; otherwise it suspends until update is first
     * called.
     */
    suspend fun value(): T? = suspendCoroutine { continuation -> last { value -> continuation.resume(value) } }
}
