package fi.selbenix.booklibraryui

import com.squareup.picasso.Picasso

/**
 * It captures nothing, so it holds no state. p1 must be a Picasso.
 */
class BookLibraryControllerLambda19 : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = BookLibraryController.registerCoverImageLoading(p1 as Picasso)
}
