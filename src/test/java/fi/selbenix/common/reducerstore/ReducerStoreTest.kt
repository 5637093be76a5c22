/*
 * Checks how the reducer store orders and threads its work. An action's effects are reduced after
 * that action, and each reduction emits one value change. Actions sent from another thread wait
 * until the main looper runs.
 */
package fi.selbenix.common.reducerstore

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReducerStoreTest {
    private sealed class Action {
        data class Add(val amount: Int) : Action()
        object Double : Action()
    }

    /** Add also asks, through its effect, for the total to be doubled. */
    private val reducer = Reducer<Int, Action> { value, action ->
        when (action) {
            is Action.Add -> value + action.amount to listOf(Effect.action(Action.Double))
            Action.Double -> value * 2 to emptyList()
        }
    }

    @Test
    fun actionsAreReducedInTurnWithEffectsQueuedBehindTheCurrentAction() {
        val store = ReducerStore(1, reducer)
        val changes = mutableListOf<StoreValueChange<Int>>()
        store.valueObservable.subscribe { changes += it }

        store.send(Action.Add(2))

        assertEquals(6, store.currentValue)
        // One change per reduction: Add(2) takes 1 to 3, then its queued Double takes 3 to 6.
        assertEquals(listOf(StoreValueChange(1, 3), StoreValueChange(3, 6)), changes)
    }

    @Test
    fun actionsSentFromOtherThreadsRunOnTheStoresLooper() {
        val store = ReducerStore(0, Reducer<Int, Action> { value, action ->
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            reducer.run(value, action)
        })
        val sender = Thread { store.send(Action.Add(5)) }
        sender.start()
        sender.join()

        // Nothing is reduced yet, even though the sender thread has finished.
        assertEquals(0, store.currentValue)
        shadowOf(Looper.getMainLooper()).idle()
        // Idling the looper runs Add(5) and then its Double: 0+5=5, then 5*2=10.
        assertEquals(10, store.currentValue)
    }
}
