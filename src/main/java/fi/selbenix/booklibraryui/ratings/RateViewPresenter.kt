/*
 * Shows a star-rating dialog for one book and posts the chosen rating. present bails out without
 * an activity or a token, then inflates the layout and shows the dialog. It then swaps the send
 * button's click listener so that a press calls sendRating. The send button is enabled only while
 * the bar's rating reaches a minimum taken from resources. The dialog field is shared by present,
 * the check and sendRating, and it is cleared after a successful post.
 */
package fi.selbenix.booklibraryui.ratings

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.databinding.BooklibraryuiRateBookBinding
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider

class RateViewPresenter(
    private val ratingsProvider: RatingsProvider,
    private val metadata: Metadata,
    private val bookEventLogger: BookEventLogger?,
    private val tokenProvider: TokenProvider
) {
    /**
     * Holds the dialog currently shown. It is null before present and after a successful send, and
     * then every button toggle here becomes a no-op.
     */
    private var dialog: AlertDialog? = null

    private fun checkIfRatingCanBeSent(binding: BooklibraryuiRateBookBinding) {
        val resources = binding.root.resources
        val minimumRatings = resources.getInteger(R.integer.booklibraryui_book_rating_minimum)
        // The float rating is compared with the integer minimum. For example, with a minimum of 1,
        // a bar at 0.0 disables sending and 1.0 enables it.
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled =
            binding.booklibraryuiRateBookRating.rating >= minimumRatings
    }

    private fun sendRating(binding: BooklibraryuiRateBookBinding) {
        binding.booklibraryuiRateBookSpinner.visibility = View.VISIBLE
        binding.booklibraryuiRateBookRating.isEnabled = false
        // The bar and the button stay disabled while the request is in flight, so a second press
        // cannot post a duplicate rating.
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false

        // toInt truncates, so a half-star rating of 3.5 is posted as 3.
        val stars = binding.booklibraryuiRateBookRating.rating.toInt()

        // Callbacks are delivered on UiScheduler so they can touch views. doFinally hides the
        // spinner after either success or error.
        ratingsProvider.postRating(metadata.guids(), stars)
            .observeOn(UiScheduler.scheduler)
            .doFinally { binding.booklibraryuiRateBookSpinner.visibility = View.INVISIBLE }
            .subscribeBy(
            { throwable ->
                dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
                // On failure the inputs are re-enabled and the dialog stays open, so the user can
                // retry.
                binding.booklibraryuiRateBookRating.isEnabled = true
                Toast.makeText(binding.root.context, R.string.booklibraryui_detail_rate_book_failed, Toast.LENGTH_SHORT).show()
            },
            {
                bookEventLogger?.logEvent("Did review book", metadata.guid, map = mapOf("BookReview" to stars.toString()))
                // The dialog is dismissed only after the post succeeds.
                dialog?.dismiss()
                dialog = null
            })
    }

    fun present(
        activity: Activity?,
        startingRating: Int?
    ) {
        if (activity == null) {
            return
        }

        if (!tokenProvider.hasToken) {
            Toast.makeText(activity, R.string.booklibraryui_detail_rate_not_logged_in, Toast.LENGTH_SHORT).show()
            return
        }

        val binding = BooklibraryuiRateBookBinding.inflate(LayoutInflater.from(activity), null, false)
        val resources = activity.resources

        if (startingRating != null) {
            binding.booklibraryuiRateBookRating.rating = startingRating.toFloat()
        }

        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)
        // The positive listener is empty on purpose. The real one is set on the button itself once
        // show() has created it, which keeps the dialog open while the rating is sent.
        builder.setPositiveButton(resources.getString(R.string.booklibraryui_detail_rate_book_send)) { _, _ -> }
        builder.setNegativeButton(resources.getString(R.string.booklibraryui_delete_books_alert_cancel)) { _, _ -> }
        dialog = builder.show()
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { sendRating(binding) }

        // Sets the initial enabled state, since startingRating may already meet the minimum.
        checkIfRatingCanBeSent(binding)
        binding.booklibraryuiRateBookRating.setOnRatingBarChangeListener { _, _, _ -> checkIfRatingCanBeSent(binding) }
    }
}
