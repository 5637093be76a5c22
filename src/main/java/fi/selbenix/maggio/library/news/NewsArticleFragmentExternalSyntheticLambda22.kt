/*
 * Adapts either the photo gallery binding or the Picasso downloader setup to a one-argument
 * function, passing the captured value first and the call argument second.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import fi.selbenix.booklibraryui.imageloading.configurePicassoDownloader
import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.maggio.library.news.photogallery.PhotoGalleryFragment
import fi.selbenix.maggio.library.ui.FragmentPresenter

/** [classId] selects which of the two callbacks is invoked with [captured]. */
public class NewsArticleFragmentExternalSyntheticLambda22(
    val classId: Int,
    val captured: Any?,
) : Function1<Any?, Any?> {
    override fun invoke(argument: Any?): Any? {
        // classId 0 binds the captured gallery fragment to the presenter; any other value
        // configures the downloader for the captured context, and mismatched types throw
        // ClassCastException.
        return when (classId) {
            0 -> NewsArticleFragment.bindPhotoGallery(
                this.captured as PhotoGalleryFragment,
                argument as FragmentPresenter,
            )
            else -> configurePicassoDownloader(
                this.captured as Context,
                argument as PicassoCronetDownloader,
            )
        }
    }
}
