/*
 * A single-argument function routed by classId: 0 forwards a player state to the captured
 * miniplayer, and any other value passes the captured networking and a URLDownload to
 * PositionSyncNetworking.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.position.PositionSyncNetworking
import fi.selbenix.common.urldownload.URLDownload

class BookLibraryControllerLambda44(
    val classId: Int,
    val capturedValue: Any
) : Function1<Any, Any?> {
  override fun invoke(it: Any): Any? = when (classId) {
      0 -> 
      BookLibraryController.updateMiniplayer(capturedValue as
      MiniplayerController, it as AudioPlayerGateway.StateContainer)
      else -> PositionSyncNetworking.r8Lambda7BK6YLGLUKWkm8agXrKBKd3Yw8A(capturedValue as
      PositionSyncNetworking, it as URLDownload)
  }
}
