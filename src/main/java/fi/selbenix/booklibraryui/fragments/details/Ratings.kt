/*
 * Extension functions that fill the rating area of the detail cover header. The rate button is
 * shown only to authenticated users and switches between a selected state, which shows the user's
 * own score, and an unselected state with an icon. The review summary shows a count with plural
 * wording and a row of five star images built from the mean rating. Both can be called again
 * whenever ratings change, because the star row is cleared before it is rebuilt.
 */
package fi.selbenix.booklibraryui.fragments.details

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding
import fi.selbenix.booklibraryui.ratings.Rating
import fi.selbenix.booklibraryui.ratings.RatingsSummary
import fi.selbenix.common.utils.getDrawableCompat

fun BooklibraryuiDetailCoverHeaderBinding.updateRateButton(isUserAuthenticated: Boolean, ratings: Rating?, listener: View.OnClickListener) {
    if (isUserAuthenticated) {
        booklibraryuiDetailSecondaryRateButton.visibility = View.VISIBLE
        val resources = root.resources

        // A missing ratings object and a missing user rating both lead to the unselected state.
        val userRating = ratings?.userRating?.toInt()

        if (userRating != null) {
            booklibraryuiDetailSecondaryRateButton.isSelected = true
            booklibraryuiDetailSecondaryRateButtonIcon.visibility = View.GONE
            booklibraryuiDetailSecondaryRateButtonContentLabel.visibility = View.VISIBLE
            booklibraryuiDetailSecondaryRateButtonContentLabel.text = resources.getString(R.string.booklibraryui_detail_secondary_rate_button_rating, userRating)
            booklibraryuiDetailSecondaryRateButtonLabel.text = resources.getString(R.string.booklibraryui_detail_secondary_rate_selected)
        } else {
            booklibraryuiDetailSecondaryRateButton.isSelected = false
            booklibraryuiDetailSecondaryRateButtonIcon.visibility = View.VISIBLE
            booklibraryuiDetailSecondaryRateButtonContentLabel.visibility = View.GONE
            booklibraryuiDetailSecondaryRateButtonLabel.text =
                resources.getString(R.string.booklibraryui_detail_secondary_rate_unselected)
        }
        // The listener is attached in both states but never when the button is hidden.
        booklibraryuiDetailSecondaryRateButton.setOnClickListener(listener)

    } else {
        booklibraryuiDetailSecondaryRateButton.visibility = View.GONE
    }
}

fun BooklibraryuiDetailCoverHeaderBinding.updateReviewCount(ratingsSummary: RatingsSummary?) {
    if (ratingsSummary == null) {
        booklibraryuiDetailReviewCountContainer.visibility = View.GONE
        return
    }

    val context = root.context
    val resources = root.resources
    booklibraryuiDetailReviewCountContainer.visibility = View.VISIBLE

    val count = ratingsSummary.count
    // The count is passed twice: once to choose the plural form and once as the format argument.
    booklibraryuiDetailReviewCount.text = resources.getQuantityString(R.plurals.booklibraryui_detail_review_count, count, count)
    // Without clearing, each call would add five more stars to the row.
    booklibraryuiDetailReviewCountStars.removeAllViews()

    val stars = ratingsSummary.mean

    // Clamps the mean into 0..5, so out-of-range values still give exactly five stars.
    var fractionStars = stars
    when {
        fractionStars < 0.0 -> fractionStars = 0.0
        fractionStars > 5.0 -> fractionStars = 5.0
    }

    // Each star gets the part of the mean left after the stars before it. Example: a mean of 3.5
    // gives 3.5, 2.5, 1.5, 0.5 and -0.5, which is full, full, full, half, empty. A mean of 3.95
    // leaves 0.95 for the fourth star, so it is full. A mean of 3.05 leaves 0.05, so it is empty.
    val drawables = (0 until 5).map {
            val star = fractionStars - it
            when {
                star < 0.1 -> resources.getDrawableCompat(R.drawable.booklibraryui_detail_review_star_empty)
                star < 0.9 -> resources.getDrawableCompat(R.drawable.booklibraryui_detail_review_star_half)
                else -> resources.getDrawableCompat(R.drawable.booklibraryui_detail_review_star_full)
            }
        }

    drawables.forEach { drawable ->
        val starImageView = ImageView(context)
        starImageView.setImageDrawable(drawable)
        // Every star gets the same dimension resource as its left and right margin.
        val starLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        starLayoutParams.leftMargin = resources.getDimension(R.dimen.booklibraryui_review_star_side_margin).toInt()
        starLayoutParams.rightMargin = resources.getDimension(R.dimen.booklibraryui_review_star_side_margin).toInt()
        starImageView.layoutParams = starLayoutParams
        booklibraryuiDetailReviewCountStars.addView(starImageView)
    }

}
