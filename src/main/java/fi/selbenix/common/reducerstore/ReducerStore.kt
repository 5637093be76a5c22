package fi.selbenix.common.reducerstore

import android.os.Handler
import android.os.Looper
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.ArrayDeque

/**
 * Holds a value that only the reducer changes. Actions are reduced one at a time, in the order
 * they are sent, on the looper's thread; an action sent while another is being reduced (for
 * example by an effect that answers at once) waits for its turn. After each action every
 * valueObservable subscriber gets the old and new value, and then the action's effects run, each
 * sending its resulting actions back to the store.
 */
class ReducerStore<Value, Action>(
    initialValue: Value,
    private val reducer: Reducer<Value, Action>,
    looper: Looper = Looper.getMainLooper(),
) {
    private val handler = Handler(looper)
    private val pendingActions = ArrayDeque<Action>()
    private var isReducing = false
    private val valueSubject = PublishSubject.create<StoreValueChange<Value>>()

    @Volatile
    var currentValue: Value = initialValue
        private set

    val valueObservable: Observable<StoreValueChange<Value>> = valueSubject

    fun send(action: Action) {
        if (Looper.myLooper() == handler.looper) {
            reduce(action)
        } else {
            handler.post { reduce(action) }
        }
    }

    private fun reduce(action: Action) {
        pendingActions.addLast(action)
        if (isReducing) return
        isReducing = true
        try {
            while (pendingActions.isNotEmpty()) {
                val next = pendingActions.removeFirst()
                val old = currentValue
                val (new, effects) = reducer.run(old, next)
                currentValue = new
                valueSubject.onNext(StoreValueChange(old, new))
                effects.forEach { effect -> effect.run { resultingAction -> send(resultingAction) } }
            }
        } finally {
            isReducing = false
        }
    }
}
