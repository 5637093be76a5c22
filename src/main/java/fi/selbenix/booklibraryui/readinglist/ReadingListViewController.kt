/*
 * Shows one book's reading list toggle as selected when any of its guids is on the list or any of
 * its library entries is fully downloaded. If a resource flag requires login and there is no
 * token, a tap only shows a toast. Otherwise a selected toggle asks for confirmation before
 * removing, and an unselected one adds the guids at once. Both update and the tap handler get the
 * ReadingListController through Provider's callback and recompute the state from the library and
 * metadata each time.
 */
package fi.selbenix.booklibraryui.readinglist

import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.existingLibraryEntries
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.library.isAnythingFullyDownloaded
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.shared.TokenProvider

/**
 * Shows the reading list toggle for a book and handles taps on it.
 */
class ReadingListViewController(
    private val secondaryReadingListContainer: ViewGroup,
    private val secondaryText: TextView,
    private val bookLibrary: BookLibrary,
    private val metadata: Metadata,
    private val tokenProvider: TokenProvider,
) {
    private val readingListController = Provider.readingListController
    private val resources = secondaryText.context.getResources()
    /**
     * Read once at construction from a boolean resource; when true, taps made without a token only
     * show the not-logged-in toast.
     */
    private val readingListRequiresLogin =
        resources.getBoolean(R.bool.booklibraryui_reading_list_requires_login)

    init {
        secondaryReadingListContainer.setOnClickListener { _ ->
            if (readingListRequiresLogin && !tokenProvider.hasToken) {
                Toast.makeText(
                    secondaryReadingListContainer.context,
                    R.string.booklibraryui_detail_reading_list_not_logged_in,
                    Toast.LENGTH_SHORT,
                )
                    .show()
            } else {
                toggleReadingListMembership()
            }
        }

        // Sets the initial selected state and label when the view controller is created.
        update()
    }

    private fun toggleReadingListMembership() {
        val context = secondaryReadingListContainer.context
        readingListController.get { readingListController: ReadingListController ->
            val isMemberOfReadingList = isMemberOfReadingList(readingListController)
            val libraryEntries = existingLibraryEntries(bookLibrary, metadata)
            val isLocalCachedContentAvailable =
                isLocalCachedContentAvailable(metadata, libraryEntries)
            if (isMemberOfReadingList || isLocalCachedContentAvailable) {
                val alertBuilder = AlertDialog.Builder(context)

                val message =
                    context.getString(R.string.booklibraryui_delete_book_alert_message)
                alertBuilder.setMessage(message)

                alertBuilder.setPositiveButton(
                    context.getString(R.string.booklibraryui_delete_book_alert_delete)
                ) { _: DialogInterface?, _: Int ->
                    if (isMemberOfReadingList) {
                        readingListController.removeFromReadingList(
                            metadata.guids(),
                        )
                    } else {
                        for (libraryEntry in libraryEntries.values) {
                            libraryEntry.delete()
                        }
                    }
                }
                // Cancel does nothing beyond the dialog's own dismissal.
                alertBuilder.setNegativeButton(
                    context.getString(R.string.booklibraryui_delete_books_alert_cancel),
                    object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                    }
                })
                alertBuilder.create().show()
            } else {
                // The book is neither on the list nor downloaded, so its guids are added without
                // confirmation.
                readingListController.addToReadingList(
                    metadata.guids(),
                )
            }
        }
    }

    private fun isLocalCachedContentAvailable(
        metadata: Metadata,
        libraryEntries: Map<Guid, BookLibraryEntry>
    ): Boolean {
        return metadata.isAnythingFullyDownloaded(
            libraryEntries,
        )
    }

    private fun isMemberOfReadingList(readingListController: ReadingListController): Boolean {
        // A book with three guids counts as a member if only one of them is on the list.
        return metadata.guids().any {
            readingListController.readingListContainsGuid(it)
        }
    }

    fun update() {
        readingListController.get { readingListController: ReadingListController ->
            updateSelection(readingListController)
        }
    }

    private fun updateSelection(readingListController: ReadingListController) {
        val isMemberOfReadingList = isMemberOfReadingList(readingListController)
        val libraryEntries = existingLibraryEntries(bookLibrary, metadata)
        val isLocalCachedContentAvailable =
            isLocalCachedContentAvailable(metadata, libraryEntries)
        // Fully downloaded content alone makes the toggle look selected, even when no guid is on
        // the list.
        val willBeIncludedInReadingList = isMemberOfReadingList || isLocalCachedContentAvailable
        if (willBeIncludedInReadingList) {
            secondaryReadingListContainer.isSelected = true
            secondaryText.text =
                resources.getString(R.string.booklibraryui_detail_secondary_reading_list_selected)
        } else {
            secondaryReadingListContainer.isSelected = false
            secondaryText.text =
                resources.getString(R.string.booklibraryui_detail_secondary_reading_list_unselected)
        }
    }
}
