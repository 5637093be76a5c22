/*
 * Wraps a function that emits actions to a callback once run is called. Each combinator returns a
 * new Effect around the old run, so nothing executes until the outermost run gets a callback.
 */
package fi.selbenix.common.reducerstore

import io.reactivex.Scheduler

class Effect<out Action>(val run: (((Action) -> Unit) -> Unit)) {
    companion object {
        fun <Action> action(action: Action): Effect<Action> = Effect { callback -> callback(action) }
    }

    fun <Result> map(transform: (Action) -> Result): Effect<Result> = Effect { callback ->
        run { action ->
            callback(transform(action))
        }
    }

    /**
     * Each emitted action starts the inner effect, whose actions reach the callback.
     */
    fun <Result> flatMap(transform: (Action) -> Effect<Result>): Effect<Result> = Effect { callback ->
        run { action ->
            transform(action).run(callback)
        }
    }

    /**
     * Null results are dropped, not forwarded.
     */
    fun <Result : Any> compactMap(transform: (Action) -> Result?): Effect<Result> = Effect { callback ->
        run { action ->
            transform(action)?.let(callback)
        }
    }

    fun receiveOn(scheduler: Scheduler): Effect<Action> = Effect { callback ->
        run { action ->
            scheduler.scheduleDirect {
                // Delivery happens on the scheduler, possibly after run returns.
                callback(action)
            }
        }
    }
}
