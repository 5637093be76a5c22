/*
 * Hands its argument, cast to List<*>, to a BookLibraryController function.
 */
package fi.selbenix.booklibraryui

class BookLibraryControllerLambda49 : Function1<Any, Any?> {
  override fun invoke(it: Any): Any? = 
      BookLibraryController.r8LambdadoQMZxpRE829MeWH_oIulFLvNfo(it as List<*>)
}
