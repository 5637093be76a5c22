/*
 * A single-argument function with three routes chosen by classId; each casts the captured value
 * and the argument before the call, so a mismatched type throws ClassCastException.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.position.BookEpubPosition
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.common.utils.Tuple4
import fi.selbenix.editions.reader.crosswords.PuzzlesViewContainer
import fi.selbenix.editions.reader.editions.compose.ComposePuzzleManager
import fi.selbenix.editions.reader.editions.compose.r8LambdaSkyemXhWu6_RN7p3hX2t2S8VrcA

class BookLibraryControllerLambda9(
    val classId: Int,
    val capturedValue: Any
) : Function1<Any, Any?> {
  override fun invoke(it: Any): Any? = when (classId) {
      // Route 0 gives the captured BookLibraryController a Tuple4.
      0 -> 
      BookLibraryController.r8LambdajWq38rEoPMOlMvIQtupg6tboVOs(capturedValue as
      BookLibraryController, it as Tuple4<*, *, *, *>)
      // Route 1 passes an EPUB position to the captured PositionSyncService; any other classId
      // passes the captured ComposePuzzleManager and a PuzzlesViewContainer to the imported
      // function.
      1 -> PositionSyncService.r8Lambdacni5lQU46CVeVrpAPFXbjlea8SE(capturedValue as
      PositionSyncService, it as BookEpubPosition)
      else -> r8LambdaSkyemXhWu6_RN7p3hX2t2S8VrcA(capturedValue as ComposePuzzleManager,
      it as PuzzlesViewContainer)
  }
}
