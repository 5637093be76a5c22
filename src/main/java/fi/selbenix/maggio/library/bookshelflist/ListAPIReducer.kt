/*
 * Turns list commands into a fresh copy of the state plus a list of effects that run the network
 * or cache work. Add and Delete queue an identifiable operation, limited by maxOperations, and
 * build the request right away. They then return an effect that calls the network, observes the
 * result on scheduler and reports back through sendCommand. StartUpdate fetches the whole list and
 * sends Cache, then UpdateWithItems. ReadCache parses stored raw data into items. Results of
 * effects only reach the state through later reduce calls. Network failures from add, delete and
 * get-all are pushed to errors.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.annotation.SuppressLint
import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.UUID
import kotlin.collections.emptyList
import kotlin.collections.emptyMap

/**
 * Handles state mutations for a single list of the list API.
 */
public class ListAPIReducer(
    private val listId: String,
    private val maxOperations: Int,
    private val networking: ListAPINetworking,
    private val scheduler: Scheduler = UiScheduler.scheduler,

    /**
     * A supplier of operation ids.
     */
    private val uuidSource: () -> UUID,

    /**
     * Local cache of the raw list data. Deleted when authentication is missing.
     */
    private val cache: ListAPICache,
    private val bookshelfListParser: ListAPIParser,
    private val disposeBag: CompositeDisposable,
) {

    /**
     * A PublishSubject does not replay, so a subscriber sees only failures emitted after it
     * subscribes.
     */
    private val errorPublisher = PublishSubject.create<Failure>()

    /**
     * Errors that fire when something goes wrong.
     */
    val errors: Observable<Failure> get() = errorPublisher

    /**
     * Returns the new state and its effects. Early return@reduce exits inside the when still
     * return the same copied state, never oldState.
     */
    @SuppressLint("ImplicitSamInstance")
    public fun reduce(oldState: ListAPIState, action: ListAPICommand): Pair<ListAPIState, List<Effect<ListAPICommand>>> {
        // Only the containers are new. The ListAPIItem and IdentifiableOperation elements are the
        // same objects held by oldState.
        val state: ListAPIState = ListAPIState(
            // Copy the collections so that the old state is not mutated.
            items = oldState.items.toMutableSet(),
            operations = oldState.operations.toMutableList(),
        )

        // Add, Delete, StartUpdate and ReadCache leave reduce through their own returns. Only the
        // pure state commands reach the final return below.
        val sideEffects: List<Effect<ListAPICommand>> = when (action) {
            is ListAPICommand.Add -> {
                val operation = Operation.Add(
                    list = listId,
                    item = action.itemId,
                    body = emptyMap<String, Any>(),
                )

                // With maxOperations = 3 and three pending operations, a fourth Add is rejected
                // with TooManyOperations and no effect. With maxOperations = 0, every Add is
                // rejected.
                if (state.operations.size >= maxOperations) {
                    this.errorPublisher.onNext(Failure.TooManyOperations(operation))
                    return state to emptyList<Effect<ListAPICommand>>()
                }

                // The same id is captured by the effect, so its later RemoveOperation removes
                // exactly this entry.
                val operationId = uuidSource()
                val idOperation = IdentifiableOperation(operation, operationId)
                // The operation is queued before the request is built, so the catch below must
                // take it out again if building fails.
                state.operations.add(idOperation)

                try {
                    // Building the request here keeps its failures inside this try, where the
                    // queued operation can be rolled back.
                    val request = networking.makeAddRequest(operation)
                    // On success the item is marked present, the operation slot is freed, and a
                    // full refresh is started. On error only the slot is freed, and any throwable
                    // that is not a Failure is wrapped in Failure.Unknown.
                    return@reduce state to listOf(Effect<ListAPICommand> { sendCommand ->
                        val addDisposable = networking.add(operation, request)
                            .observeOn(scheduler)
                            .subscribeBy(onError = { throwable ->

                                // It's critical to remove an operation to guarantee only
                                // 1 attempt per operation.
                                sendCommand(ListAPICommand.RemoveOperation(operationId))
                                this.errorPublisher.onNext(throwable as? Failure ?: Failure.Unknown(operation, throwable))
                            }, onSuccess = {
                                sendCommand(ListAPICommand.SaveAdded(action.itemId))
                                sendCommand(ListAPICommand.RemoveOperation(operationId))
                                sendCommand(ListAPICommand.StartUpdate)
                            })
                        // If disposeBag is disposed while the call is in flight, neither callback
                        // sends its commands, so the operation stays in state.operations.
                        addDisposable.disposeIn(disposeBag)
                    })
                } catch (e: Exception) {
                    // A missing authentication also wipes the local cache and tells subscribers.
                    // Any other exception is only logged and emits no error.
                    if (e is AuthenticationNotFoundException) {
                        this.cache.delete()
                        errorPublisher.onNext(Failure.AuthenticationRequired(operation))
                    } else {
                        Log.warn("Error creating operation for add: ${e.message}")
                    }
                    // Rolls back the operation queued above, so a failed request does not use up
                    // one of the maxOperations slots.
                    state.operations.remove(idOperation)
                    return@reduce state to emptyList<Effect<ListAPICommand>>()
                }
            }
            is ListAPICommand.RemoveOperation -> {
                // Matches by id. An id that is already gone leaves the list unchanged.
                state.operations.removeAll { it.id == action.operationId }
                emptyList<Effect<ListAPICommand>>()
            }
            is ListAPICommand.SaveAdded -> {
                // items is a set, so adding an item that is already equal to a stored one keeps a
                // single entry.
                state.items.add(ListAPIItem(action.itemId))
                emptyList<Effect<ListAPICommand>>()
            }
            is ListAPICommand.Delete -> {
                val operation = Operation.Delete(
                    list = listId,
                    item = action.itemId,
                )

                // Delete and Add count against the same limit, because both add to
                // state.operations.
                if (state.operations.size >= maxOperations) {
                    this.errorPublisher.onNext(Failure.TooManyOperations(operation))
                    return state to emptyList<Effect<ListAPICommand>>()
                }

                val operationId = uuidSource()
                val idOperation = IdentifiableOperation(operation, operationId)
                state.operations.add(idOperation)

                try {
                    val request = networking.makeDeleteRequest(operation) // Make request here, before the network call is made.
                    // On success the item is dropped locally, the slot is freed and a refresh
                    // starts, in the same order as for Add.
                    return@reduce state to listOf(Effect<ListAPICommand> { sendCommand ->
                        val addDisposable = networking.delete(operation, request)
                            .observeOn(scheduler)
                            .subscribeBy(onError = { throwable ->
                                // It's critical to remove an operation to guarantee only
                                // 1 attempt per operation.
                                sendCommand(ListAPICommand.RemoveOperation(operationId))
                                this.errorPublisher.onNext(throwable as? Failure ?: Failure.Unknown(operation, throwable))
                            }, onSuccess = {
                                sendCommand(ListAPICommand.RemoveDelete(action.itemId))
                                sendCommand(ListAPICommand.RemoveOperation(operationId))
                                sendCommand(ListAPICommand.StartUpdate)
                            })
                        addDisposable.disposeIn(disposeBag)
                    })
                } catch (e: Exception) {
                    // Unlike Add, an AuthenticationNotFoundException here is only logged. The
                    // cache is kept and nothing is published on errors.
                    Log.warn("Error creating operation for delete: ${e.message}")
                    state.operations.remove(idOperation)
                    return@reduce state to emptyList<Effect<ListAPICommand>>()
                }
            }
            is ListAPICommand.RemoveDelete -> {
                // Removal depends on a ListAPIItem built from itemId being equal to the stored
                // one.
                state.items.remove(ListAPIItem(action.itemId))
                emptyList<Effect<ListAPICommand>>()
            }
            // No operation is queued here, so refreshes are not counted against maxOperations.
            ListAPICommand.StartUpdate -> {
                try {
                    val request = networking.makeGetAllRequest()
                    // Cache is sent before UpdateWithItems, so the raw data is stored before the
                    // items are replaced.
                    return@reduce state to listOf(Effect<ListAPICommand> { sendCommand ->
                        val addDisposable = networking.getAll(request)
                            .observeOn(scheduler)
                            .subscribeBy(
                                onError = { throwable ->
                                    // No operation to remove for GetAll.
                                    this.errorPublisher.onNext(throwable as? Failure
                                        ?: Failure.Unknown(Operation.GetAll, throwable))
                                }, onSuccess = { container ->
                                    sendCommand(ListAPICommand.Cache(container.rawData))
                                    sendCommand(ListAPICommand.UpdateWithItems(container.listAPIData.mapToItem(listId).toSet()))
                                })
                        addDisposable.disposeIn(disposeBag)
                    })
                } catch (e: Exception) {
                    Log.warn("Error creating operation for get all: ${e.message}")
                    // Only a missing authentication clears the state. Other failures leave the
                    // items and the pending operations as they were.
                    if (e is AuthenticationNotFoundException) {
                        cache.delete()

                        // Without authentication, clear all operations and items so that
                        // stale data is not kept.
                        state.items.clear()
                        state.operations.clear()
                    }
                    return@reduce state to emptyList<Effect<ListAPICommand>>()
                }
            }
            is ListAPICommand.UpdateWithItems -> {
                // Replaces the whole set, so a locally added item that is missing from the server
                // response disappears.
                state.items = action.items.toMutableSet()
                emptyList<Effect<ListAPICommand>>()
            }
            is ListAPICommand.Cache -> {
                // The cache write happens directly in the reducer rather than in an effect.
                cache.cache(action.data)
                emptyList<Effect<ListAPICommand>>()
            }
            is ListAPICommand.ReadCache -> {
                try {
                    // Only onSuccess is given, so a failed read sends no command. On success, the
                    // parsed items replace the current ones through UpdateWithItems.
                    return@reduce state to listOf(Effect<ListAPICommand> { sendCommand ->
                        cache.read()
                            .observeOn(scheduler)
                            .subscribeBy(onSuccess = { cachedData ->
                                val data = bookshelfListParser.parse(cachedData!!)
                                sendCommand(ListAPICommand.UpdateWithItems(data.mapToItem(listId).toSet()))
                            })
                            .disposeIn(disposeBag)
                    })
                } catch (e: Exception) {
                    Log.warn("Error reading cache: ${e.message}")
                    return@reduce state to emptyList<Effect<ListAPICommand>>()
                }
            }
        }
        // Reached only by commands that change state without starting any work, so sideEffects is
        // empty here.
        return state to sideEffects
    }
}
