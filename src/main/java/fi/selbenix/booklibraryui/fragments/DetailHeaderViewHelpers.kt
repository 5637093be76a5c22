/*
 * Places a book detail header's title and author views into one of two containers, top or bottom.
 * A boolean resource picks the container, so the choice can differ per device configuration.
 * inflateTitleAuthorView adds the title/author layout to the chosen container. Every other helper
 * repeats the same resource test to find that container, then looks up the title EditText or
 * author TextView inside it by id, so that layout must already be there. The receiver-form
 * functions at the end only forward to the plain ones.
 */
package fi.selbenix.booklibraryui.fragments

import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailTitleAuthorBinding

/**
 * The watcher stays on the title EditText until removeTitleTextWatcher is called with the same
 * instance.
 */
fun addTitleTextWatcher(
    binding: BooklibraryuiDetailCoverHeaderBinding,
    textWatcher: TextWatcher
) {
    container(binding).title().addTextChangedListener(textWatcher)
}

/**
 * The !! throws if the view holds no child with this id, for example if the title/author layout
 * was never inflated into it.
 */
private val View.author: TextView
    get() = findViewById<TextView>(R.id.bookDetailsAuthor)!!

/**
 * Reads the same resource as inflateTitleAuthorView and setTitleAuthorStrings, so every helper
 * acts on the one container that was filled.
 */
private fun container(
    binding: BooklibraryuiDetailCoverHeaderBinding,
): LinearLayout =
    if (isTitleAuthorAboveCover(binding.root)) {
        binding.booklibraryuiDetailTitleAuthorTopContainer
    } else {
        binding.booklibraryuiDetailTitleAuthorBottomContainer
    }

/**
 * Returns the title as it currently stands in the field, so text the user has typed is included.
 */
fun getTitleText(
    binding: BooklibraryuiDetailCoverHeaderBinding,
): String? =
    container(binding).title().text?.toString()

/** The receiver form the list adapters call (PlaylistAdapter, PodcastAdapter). */
@JvmName("inflateTitleAuthorViewWith")
fun LayoutInflater.inflateTitleAuthorView(binding: BooklibraryuiDetailCoverHeaderBinding) =
    inflateTitleAuthorView(inflater = this, binding = binding)

/**
 * The layout is inflated with the container as parent but with attachToRoot false, so its layout
 * params are built for a LinearLayout; it is then attached explicitly with addView. Calling this
 * twice adds a second title/author view to the same container.
 */
fun inflateTitleAuthorView(
    inflater: LayoutInflater,
    binding: BooklibraryuiDetailCoverHeaderBinding,
) {
    val titleAuthorContainer = if (isTitleAuthorAboveCover(binding.root)) {
        binding.booklibraryuiDetailTitleAuthorTopContainer
    } else {
        binding.booklibraryuiDetailTitleAuthorBottomContainer
    }
    titleAuthorContainer.addView(
        BooklibraryuiDetailTitleAuthorBinding.bind(
            inflater
                .inflate(
                    R.layout.booklibraryui_detail_title_author,
                    titleAuthorContainer,
                    false,
                )
        ).root,
    )
}

private fun isTitleAuthorAboveCover(view: View): Boolean =
    view.context.resources.getBoolean(R.bool.booklibraryui_detail_title_author_above_cover)

fun removeTitleTextWatcher(
    binding: BooklibraryuiDetailCoverHeaderBinding,
    textWatcher: TextWatcher,
) {
    container(binding).title().removeTextChangedListener(textWatcher)
}

/**
 * Only the top container's margin is zeroed; when the title sits below the cover, nothing changes.
 */
fun removeTopMarginFromTopContainer(
    binding: BooklibraryuiDetailCoverHeaderBinding,
) {
    if (isTitleAuthorAboveCover(binding.root)) {
        (binding.booklibraryuiDetailTitleAuthorTopContainer.layoutParams as ConstraintLayout.LayoutParams)
            .topMargin = 0
    }
}

/**
 * Shows the active container and sets the other to GONE so the unused one takes no space, then
 * writes the strings into the active one. hintText defaults to null, which clears any earlier
 * hint.
 */
fun setTitleAuthorStrings(
    binding: BooklibraryuiDetailCoverHeaderBinding,
    titleText: String?,
    authorText: String?,
    hintText: String? = null,
) {
    if (isTitleAuthorAboveCover(binding.root)) {
        binding.booklibraryuiDetailTitleAuthorTopContainer.visibility = View.VISIBLE
        binding.booklibraryuiDetailTitleAuthorBottomContainer.visibility = View.GONE
    } else {
        binding.booklibraryuiDetailTitleAuthorTopContainer.visibility = View.GONE
        binding.booklibraryuiDetailTitleAuthorBottomContainer.visibility = View.VISIBLE
    }
    // Inside with, the author property and title() resolve against the container, not the whole
    // header.
    with(container(binding)) {
        updateViews(titleText, hintText, authorText, title(), author)
    }
}

private fun updateViews(
    titleText: String?,
    hintText: String?,
    authorText: String?,
    titleView: EditText,
    authorView: TextView,
) {
    titleView.setText(titleText, TextView.BufferType.NORMAL)
    titleView.hint = hintText

    // A null, empty or whitespace-only author hides the view and leaves its previous text in
    // place; for example "  " hides it.
    if (authorText.isNullOrBlank()) {
        authorView.visibility = View.GONE
    } else {
        authorView.text = authorText
        authorView.visibility = View.VISIBLE
    }
}

/**
 * A disabled title field takes no user input but can still be changed through
 * setTitleAuthorStrings.
 */
fun setTitleEditable(
    binding: BooklibraryuiDetailCoverHeaderBinding,
    enabled: Boolean
) {
    container(binding).title().isEnabled = enabled
}

/**
 * Like author, this throws via !! when no EditText with this id is inside the view.
 */
private fun View.title(): EditText =
    findViewById<EditText>(R.id.bookDetailsTitle)!!

// Receiver forms of the helpers above, as the list adapters call them (PlaylistAdapter,
// PodcastAdapter); each hands over to the function of the same name.

@JvmName("addTitleTextWatcherTo")
fun BooklibraryuiDetailCoverHeaderBinding.addTitleTextWatcher(textWatcher: TextWatcher) =
    addTitleTextWatcher(binding = this, textWatcher = textWatcher)

@JvmName("removeTitleTextWatcherFrom")
fun BooklibraryuiDetailCoverHeaderBinding.removeTitleTextWatcher(textWatcher: TextWatcher) =
    removeTitleTextWatcher(binding = this, textWatcher = textWatcher)

@JvmName("removeTopMarginFromTopContainerOf")
fun BooklibraryuiDetailCoverHeaderBinding.removeTopMarginFromTopContainer() =
    removeTopMarginFromTopContainer(binding = this)

@JvmName("setTitleAuthorStringsOf")
fun BooklibraryuiDetailCoverHeaderBinding.setTitleAuthorStrings(
    titleText: String?,
    authorText: String?,
    hintText: String? = null,
) = setTitleAuthorStrings(binding = this, titleText = titleText, authorText = authorText, hintText = hintText)

@JvmName("setTitleEditableOf")
fun BooklibraryuiDetailCoverHeaderBinding.setTitleEditable(enabled: Boolean) =
    setTitleEditable(binding = this, enabled = enabled)
