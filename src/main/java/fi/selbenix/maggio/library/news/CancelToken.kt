/*
 * Holds a one-way cancelled flag and at most one callback, which runs on the first cancel.
 */
package fi.selbenix.maggio.library.news

import kotlin.random.Random

/**
 * Equality and hash depend only on the random value.
 */
class CancelToken(private val randomValue: Int = Random.nextInt()) {
    var isCancelled: Boolean = false
        private set

    fun cancel() {
        // Repeated cancels return early, so the callback runs at most once and is then released.
        if (isCancelled) return
        isCancelled = true
        cancelCallback?.invoke()
        cancelCallback = null
    }

    private var cancelCallback: (() -> Unit)? = null
    /**
     * Replaces any earlier callback; a callback registered after cancellation is stored but never
     * invoked.
     */
    fun whenCancelled(completion: () -> Unit) {
        cancelCallback = completion
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != CancelToken::class.java) return false
        other as CancelToken

        if (randomValue != other.randomValue) return false

        return true
    }

    override fun hashCode(): Int {
        return randomValue
    }
}
