/*
 * An RxJava Function that dispatches on classId to one of two functions. Each gets the captured
 * Function1, cast to the type that branch expects, and the input unchanged; a captured value of
 * another type throws ClassCastException.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.position.PositionSyncNetworking
import fi.selbenix.booklibraryui.position.PositionSyncNetworkingLambda2
import io.reactivex.functions.Function

class BookLibraryControllerLambda48(
    val capturedValue: Function1<*, *>,
    val classId: Int
) : Function<Any, Any?> {
  override fun apply(it: Any): Any? = when (classId) {
      0 -> 
      BookLibraryController.r8Lambda4H3k3QW_g1CBPvcKJWu8YuNSrXo(capturedValue as
      BookLibraryControllerLambda47, it)
      else ->
      PositionSyncNetworking.r8LambdauzRu7UW9CUNcMSwfGBpIqvradfM(capturedValue as
      PositionSyncNetworkingLambda2, it)
  }
}
