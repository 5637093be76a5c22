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
     * flatMap keeps every injected selector subscribed, so earlier selectors' selections are still
     * merged in.
     */
    val specObservable: Observable<ConfigSelector.Selection> = currentValueObservable.flatMap { configSelector -> configSelector }

    fun inject(configSelector: ConfigSelector) {
        behaviorSubject.onNext(configSelector)
    }
}
