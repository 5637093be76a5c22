package fi.selbenix.booklibraryui

import com.squareup.picasso.Picasso

/**
 * It captures nothing, so it holds no state. picasso must be a Picasso.
 */
class CoverImageLoadingRegistration : Function1<Any?, Any?> {
    override fun invoke(picasso: Any?): Any? = BookLibraryController.registerCoverImageLoading(picasso as Picasso)
}
