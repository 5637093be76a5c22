/*
 * A function that captures nothing: classId 0 gives an Optional to a BookLibraryController
 * function, and any other value gives a StoreValueChange to a PositionSyncService function.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.common.Optional
import fi.selbenix.common.reducerstore.StoreValueChange

class BookLibraryControllerLambda7(
  val classId: Int
) : Function1<Any, Any?> {
  override fun invoke(it: Any): Any? = when (classId) {
      0 -> 
      BookLibraryController.r8LambdagxAzFOeiY_vgPmk4ef_JewUz_d4(it as Optional<*>)
      else -> PositionSyncService.r8Lambdaz3UtQYQJI14h9HxAbjN7lIUEFz8(it as StoreValueChange)
  }
}
