package fi.selbenix.common.reducerstore

/** Turns a value and an action into the next value and the effects to run. */
fun interface Reducer<Value, Action> {
    fun run(value: Value, action: Action): Pair<Value, List<Effect<Action>>>
}
