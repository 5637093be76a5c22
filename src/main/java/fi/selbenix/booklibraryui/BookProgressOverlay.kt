/*
 * Shows or hides a book's reading-progress badge and sets its text. update hides the container
 * when it is forced to, or when there is no position of any kind and the book is not completed. A
 * completed book shows a localized string. Any other book shows a rounded percentage styled with
 * two fonts, which FontProvider supplies once when the object is built.
 */
package fi.selbenix.booklibraryui

import android.graphics.Typeface
import android.text.SpannableString
import android.view.View
import android.widget.TextView
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.binding.FontProvider
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.epub3.Epub3Locator
import fi.selbenix.common.Log

class BookProgressOverlay {
    /**
     * Both fonts fall back to the default typeface when the provider has none, so neither field is
     * null.
     */
    private val valueFont = FontProvider.progressValueFont ?: Typeface.DEFAULT
    private val unitFont = FontProvider.progressUnitFont ?: Typeface.DEFAULT

    fun update(
        containerView: View,
        progressView: TextView,
        epubLocator: PositionMarker?,
        audiobookLocator: Position?,
        epub3Locator: Epub3Locator?,
        isCompleted: Boolean,
        forceHidden: Boolean
    ) {
        Log.verbose { "Epub position: $epubLocator" }
        Log.verbose { "Audiobook position: $audiobookLocator" }
        Log.verbose { "Epub3 position: $epub3Locator" }

        if (forceHidden || ((epubLocator == null) && (audiobookLocator == null) && (epub3Locator == null) && (!isCompleted))) {
            containerView.visibility = View.GONE
            return
        }

        containerView.visibility = View.VISIBLE

        val value = if (isCompleted) {
            containerView.resources.getString(R.string.booklibraryui_book_progress_completed)
        } else {
            val progress = BookProgress(epubLocator, audiobookLocator, epub3Locator, isCompleted)
            // A progress of 0.456 gives round(45.6) = 46, shown as the text "46".
            val integerPercent = kotlin.math.round(progress.progress * 100).toInt().toString()
            check(valueFont != null)
            check(unitFont != null)
            // A hair space separates the number from the percent sign.
            val spannable = SpannableString(integerPercent + "\u200A%")

            // The number gets the value font, and the hair space and percent sign get the unit
            // font; the two ranges meet at the number's length.
            spannable.setSpan(Api28TypefaceSpan(valueFont), 0, integerPercent.length, 0)
            spannable.setSpan(Api28TypefaceSpan(unitFont), integerPercent.length, spannable.length, 0)
            spannable
        }
        progressView.text = value
    }
}
