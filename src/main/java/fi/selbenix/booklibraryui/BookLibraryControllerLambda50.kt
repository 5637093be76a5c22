/*
 * A function whose classId picks the target: 0 passes the captured URL and an Optional to
 * BookLibraryController, and any other value passes the captured Guid and an Optional to
 * BookDetailsFragment.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import java.io.Serializable
import java.net.URL

class BookLibraryControllerLambda50(
    val classId: Int,
    val capturedValue: Serializable
) : Function1<Any, Any?> {
  override fun invoke(it: Any): Any? = when (classId) {
      0 -> 
      BookLibraryController.r8Lambda2tXzLBnFTb2oTHgvhQ13u5yy_Rg(capturedValue as URL, it as
      Optional<*>)
      else ->
      BookDetailsFragment.r8LambdaFcT_rkyNDWRIsI9tZDxv9a2Iyo0(capturedValue as Guid, it as
      Optional<*>)
  }
}
