package fi.selbenix.common.rx

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Holds a strong reference to an owner for as long as a subscription lives, so an Observable
 * that only subscribers reference stays alive while it is observed.
 */
class KeepAliveDisposable(
    private val disposable: Disposable,
    @Suppress("unused") private var owner: Any?
) : Disposable {
    override fun dispose() {
        owner = null
        disposable.dispose()
    }

    override fun isDisposed(): Boolean = disposable.isDisposed

    class WrappingObserver<T : Any>(
        private val observer: Observer<in T>,
        private val owner: Any
    ) : Observer<T> {
        override fun onSubscribe(d: Disposable) = observer.onSubscribe(KeepAliveDisposable(d, owner))
        override fun onNext(t: T) = observer.onNext(t)
        override fun onError(e: Throwable) = observer.onError(e)
        override fun onComplete() = observer.onComplete()
    }
}
