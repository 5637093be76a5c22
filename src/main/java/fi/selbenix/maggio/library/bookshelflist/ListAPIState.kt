/*
 * Holds list items plus queued operations; getComputedItems applies the operations over a copy of
 * items and leaves the state unchanged.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.annotation.SuppressLint

data class ListAPIState(
    var items: MutableSet<ListAPIItem> = mutableSetOf(),
    val operations: MutableList<IdentifiableOperation> = mutableListOf()
) {
    @SuppressLint("ImplicitSamInstance")
    fun getComputedItems(): MutableSet<ListAPIItem> {
        var results = items.toMutableSet()

        // Applied in list order, so an Add then a Delete of one item leaves it absent; GetAll
        // changes nothing.
        operations.forEach {
            when (val operation = it.operation) {
                is Operation.Add -> results.add(ListAPIItem(operation.item))
                is Operation.Delete -> results.remove(ListAPIItem(operation.item))
                is Operation.GetAll -> {}
            }
        }

        return results
    }
}
