/*
 * Holds a non-null value that can be set only once in a SingleSubject: callback and suspending
 * reads wait for it, get() returns null until it is set, and later sets are ignored.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.common.rx.valueOrThrow
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class ProviderSingleWrapper<T : Any> {
    private val singleSubject: SingleSubject<T> = SingleSubject.create()
    val single: Single<T> = singleSubject

    fun get(block: (T) -> Unit): Unit = singleSubject.subscribe { block(it) }.ignoreDisposable()

    fun get(): T? {
        if (singleSubject.hasValue()) {
            // hasValue was checked first, so blockingGet returns at once instead of blocking.
            return singleSubject.blockingGet()
        }

        return null
    }

    fun getOrSet(setterBlock: () -> T): T {
        get()?.let { return it }
        return setterBlock().also { set(it) }
    }

    val isSet: Boolean get() = singleSubject.hasValue()

    fun set(value: T) {
        singleSubject.onSuccess(value)
    }

    suspend fun value(): T = single.valueOrThrow()

    suspend fun valueOrNull(): T? = single.valueOrNull()
}
