/*
 * Adapts a Kotlin Function1 to an RxJava Function. apply() casts the wrapped function to a
 * concrete lambda class chosen by `$id` and passes it, with the uncast argument, to a static
 * method. Unlike the sibling classes, `$id` is the second constructor parameter.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.MediaItemProvider
import fi.selbenix.booklibraryui.audiobooks.MediaItemProviderLambda7
import io.reactivex.functions.Function

// `$id` selects which of the merged lambda bodies runs.
class BookLibraryControllerLambda26(val function: Function1<Any?, Any?>, val `$id`: Int) : Function<Any?, Any?> {
    override fun apply(p1: Any?): Any? = when (this.`$id`) {
        0 -> BookLibraryController.lambdasJDTAmGmr01UWMWfS_2Nibf3X_g(this.function as BookLibraryControllerLambda25, p1)
        else -> MediaItemProvider.lambdaAuE1D1kK4JOnXwCMWdZG_8Wg8r8(this.function as MediaItemProviderLambda7, p1)
    }
}
