/*
 * A Function2 bound to a PositionSyncReducerContext that calls its reduce with a state and a
 * command and returns the new state paired with a second value. It carries the same name and
 * signature for reflection as the bound reference reducerContext::reduce.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.position.PositionSyncCommand
import fi.selbenix.booklibraryui.position.PositionSyncReducerContext
import fi.selbenix.booklibraryui.position.PositionSyncState
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ClassName")
internal class BookLibraryControllerPositionSyncReducer(receiver: PositionSyncReducerContext) :
  FunctionReferenceImpl(2, receiver, PositionSyncReducerContext::class.java, "reduce", "reduce(Lfi/selbenix/booklibraryui/position/PositionSyncState;Lfi/selbenix/booklibraryui/position/PositionSyncCommand;)Lkotlin/Pair;", 0),
  Function2<PositionSyncState, PositionSyncCommand, Pair<PositionSyncState, *>> {
  override fun invoke(
    p1: PositionSyncState,
    p2: PositionSyncCommand
  ): Pair<PositionSyncState, *> =
    (this.receiver as PositionSyncReducerContext).reduce(p1, p2)
}
