/*
 * Holds a value that can be set only once, wrapping it in an Optional inside a SingleSubject so
 * that a stored null differs from not being set yet.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.valueOrThrow
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

@Suppress("MemberVisibilityCanBePrivate") // Api.
class ProviderSingleOptionalWrapper<T : Any> {
    private val singleSubject: SingleSubject<Optional<T>> = SingleSubject.create()
    val single: Single<Optional<T>> = singleSubject

    fun get(block: (T?) -> Unit): Unit = singleSubject.subscribe { block(it.value) }.ignoreDisposable()

    fun get(): T? {
        if (singleSubject.hasValue()) {
            return singleSubject.blockingGet().value
        }

        return null
    }

    fun getOrSet(setterBlock: () -> T?): T? {
        get()?.let { return it }
        // A stored null makes get() return null, so a later getOrSet runs setterBlock again, but
        // the SingleSubject keeps only its first value.
        val value = setterBlock()
        set(value)
        return value
    }

    val isSet: Boolean get() = singleSubject.hasValue()

    fun set(value: T?) {
        singleSubject.onSuccess(Optional(value))
    }

    suspend fun value(): T? {
        return single.valueOrThrow().value
    }
}
