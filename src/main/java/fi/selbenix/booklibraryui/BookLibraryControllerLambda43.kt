/*
 * A single-argument function whose classId picks one of two calls; each call casts capturedValue
 * and the argument to the types it needs.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.position.PositionSyncNetworking
import fi.selbenix.common.Guid
import java.net.URL

class BookLibraryControllerLambda43(
    val classId: Int,
    val capturedValue: Any
) : Function1<Any, Any?> {
  /**
   * classId 0 sets the captured networking's base URL, and any other value goes to
   * BookDetailsFragment.
   */
  override fun invoke(it: Any): Any? = when (classId) {
      0 -> 
      BookLibraryController.setPositionSyncBaseUrl(capturedValue as
      PositionSyncNetworking, it as URL)
      else -> BookDetailsFragment.r8LambdaLEKVA9RcvYS_pi9i8lC_0QP2_qo(it as
      BookMetadataProvider, capturedValue as Guid)
  }
}
