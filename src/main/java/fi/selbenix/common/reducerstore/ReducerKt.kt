@file:JvmName("ReducerKt")

package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

fun <Value : Any, Action : Any> Reducer<Value, Action>.logging(): Reducer<Value, Action> =
    debug { action, value ->
        val message = """
            |Reducer run:
            |Action: $action
            |Value: $value
            |------------------------------------------
            """.trimMargin()
        Log.debug(message)
    }

// Runs the reducer, then puts an effect in front of its effects that reports the action and the resulting value.
fun <Value : Any, Action : Any> Reducer<Value, Action>.debug(log: (action: Action, value: Value) -> Unit): Reducer<Value, Action> =
    Reducer { value, action ->
        run(value, action).let { (value, effects) ->
            val logEffect = Effect<Action> {
                // Value here is the reduced result. This effect never calls its callback, so it
                // sends no action.
                log(action, value)
            }
            // Infix "to" binds looser than "+", pairing value with the whole list.
            value to listOf(logEffect) + effects
        }
    }
