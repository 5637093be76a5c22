/*
 * A single-target Function1 that forwards its captured BookLibraryController and a Unit argument
 * to one static method.
 */
package fi.selbenix.booklibraryui

class BookLibraryControllerLambda22(val `$capturedVariable0`: BookLibraryController) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = BookLibraryController.lambdacZZG7E_mxF0fcINQSPw9qJdAzXg(this.`$capturedVariable0`, p1 as Unit)
}
