package fi.selbenix.common.reducerstore

/** One step of a ReducerStore: the value before and after an action. */
data class StoreValueChange<Value>(val old: Value, val new: Value)
