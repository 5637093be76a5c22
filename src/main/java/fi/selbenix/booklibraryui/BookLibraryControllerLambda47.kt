/*
 * Casts its argument to List<*> and passes it to a BookLibraryController function.
 */
package fi.selbenix.booklibraryui

class BookLibraryControllerLambda47 : Function1<Any, Any?> {
  override fun invoke(it: Any): Any? = 
      BookLibraryController.r8LambdayFFEvDswozltdeZ1uKwYT4oAIJA(it as List<*>)
}
