/*
 * A single-argument function that captures nothing: classId 0 registers the Guid serializer on a
 * SerializersModuleBuilder and returns Unit, and any other value hands an AdView to the imported
 * function.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.ads.AdView
import fi.selbenix.editions.reader.editions.compose.r8LambdaMyHSi50dPL_gmri2TC76Nu3DXnQ
import kotlinx.serialization.modules.SerializersModuleBuilder

class BookLibraryControllerLambda45(
  val classId: Int
) : Function1<Any, Any?> {
  override fun invoke(it: Any): Any? = when (classId) {
      0 -> 
      BookLibraryController.registerGuidSerializer(it as SerializersModuleBuilder)
      else -> r8LambdaMyHSi50dPL_gmri2TC76Nu3DXnQ(it as AdView)
  }
}
