/*
 * Fills a rating badge (a container, a label and a star icon) for a book, in either the
 * composition or the list-item style. The rating is looked up through a wrapped optional provider,
 * and the container is hidden when the provider, its value or the book's rating is absent. The
 * user's own rating takes precedence over the summary mean. Each case gets its own text color and
 * either a rated or a not-rated star drawable. drawable picks among four resources by style and
 * rated state.
 */
package fi.selbenix.booklibraryui.ratings

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.library.rating
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.utils.getDrawableCompat

object RatingViewHelper {
    enum class Type { COMPOSITION, LIST_ITEM }

    /**
     * Maps each pair of type and rated to one of four star resources. For example, LIST_ITEM with
     * rated false gives the list item's not-rated star.
     */
    private fun drawable(type: Type, resources: Resources, rated: Boolean): Drawable? {
        val resId =
            when (type) {
                Type.COMPOSITION -> {
                    if (rated) R.drawable.booklibraryui_composition_item_rating_star_rated
                    else R.drawable.booklibraryui_composition_item_rating_star_not_rated
                }
                Type.LIST_ITEM -> {
                    if (rated) R.drawable.booklibraryui_book_list_item_rating_star_rated
                    else R.drawable.booklibraryui_book_list_item_rating_star_not_rated
                }
            }
        return resources.getDrawableCompat(resId)
    }

    fun setImagesAndResourcesIfNeeded(
        ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>>,
        metadata: Metadata,
        type: Type,
        container: View,
        label: TextView,
        icon: ImageView
    ) {
        // Each step is a safe call, so a missing wrapped value, an empty optional or no rating for
        // this book all yield null.
        val rating = ratingsProvider.get()?.value?.rating(metadata)
        if (rating == null) {
            container.isVisible = false
        } else {
            container.isVisible = true

            val colorProvider = Provider.colorProvider
            rating.let {
                val resources = container.resources

                // For example, userRating 4 with a summary present shows "4" in the rated color,
                // and the summary mean is ignored.
                if (it.userRating != null) {
                    label.text = it.userRating.toString()
                    // The bookListItem colors are used for both COMPOSITION and LIST_ITEM; only
                    // the drawable varies by type.
                    label.setTextColor(colorProvider.bookListItemRatingRatedColor)
                    icon.setImageDrawable(drawable(type, resources, true))
                } else if (it.summary != null) {
                    label.text = it.summary.formattedMean
                    label.setTextColor(colorProvider.bookListItemRatingNotRatedColor)
                    icon.setImageDrawable(drawable(type, resources, false))
                }
            }
        }
    }
}
