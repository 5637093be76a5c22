package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

object ConfigSelectorHolder {
    /**
     * Replays the most recently injected selector to late subscribers.
     */
    private val behaviorSubject = BehaviorSubject.create<ConfigSelector>()
    val currentValueObservable: CurrentValueObservable<ConfigSelector> = CurrentValueObservable(behaviorSubject)
    /**
     * switchMap drops the previous selector when a new one is injected, so only the current
     * selector's selections are emitted.
     */
    val specObservable: Observable<ConfigSelector.Selection> = currentValueObservable.switchMap { configSelector -> configSelector }

    fun inject(configSelector: ConfigSelector) {
        behaviorSubject.onNext(configSelector)
    }
}
