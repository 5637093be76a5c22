/*
 * Tracks which bookmarks the user has selected in edit mode and deletes them one by one through
 * the gateway, reporting changes on two shared flows from coroutines launched in the given scope.
 * Selection changes emit the live selectedBookmarks set itself, not a copy. When a deletion run
 * finishes, the snapshot of deleted bookmarks is emitted. Entering or leaving edit mode, or
 * receiving an empty allBookmarks list, clears the selection.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.annotation.SuppressLint

import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.library.bookmarks.Bookmark

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Simple coordinator to track selected bookmarks for deletion and allow to propagate the deletion
 * on the selected elements by delegating it to the [bookmarksGateway].
 */
class DeletionCoordinator(
    private val bookmarksGateway: BookmarksGateway,
    private val scope: CoroutineScope,
) {
    val selectedBookmarks = mutableSetOf<Bookmark>()
    /**
     * Neither flow replays values, so anything emitted while no collector is subscribed is lost.
     */
    private val mutableDeletedBookmarksSharedFlow = MutableSharedFlow<Set<Bookmark>>()
    val deletedBookmarksSharedFlow = mutableDeletedBookmarksSharedFlow.asSharedFlow()
    private val selectedBookmarksMutableFlow = MutableSharedFlow<Set<Bookmark>>()
    val selectedBookmarksFlow = selectedBookmarksMutableFlow.asSharedFlow()

    var isInEditMode: Boolean = false
        private set

    var allBookmarks: List<Bookmark> = emptyList()
        set(value) {
            field = value
            // An empty list ends edit mode and empties the selection, since nothing is left to
            // select.
            if (field.isEmpty()) {
                isInEditMode = false
                selectedBookmarks.clear()
                scope.launch {
                    selectedBookmarksMutableFlow.emit(selectedBookmarks)
                }
            }
        }

    @SuppressLint("ImplicitSamInstance")
    private suspend fun deleteBookmark(bookmark: Bookmark) {
        // Turns the gateway's callback into a suspension, so each deletion finishes before the
        // next one starts.
        suspendCoroutine<Unit> { continuation ->
            bookmarksGateway.removeBookmark(bookmark.pageNumber, bookmark.issueUuid) {
                continuation.resume(Unit)
            }
        }
    }

    private fun setIsInEditMode(isInEditMode: Boolean) {
        this.isInEditMode = isInEditMode
        // Entering and leaving edit mode both start from an empty selection.
        selectedBookmarks.clear()
        scope.launch {
            selectedBookmarksMutableFlow.emit(selectedBookmarks)
        }
    }

    fun deleteSelectedBookmarks() {
        scope.launch {
            // Iterates over a copy because the loop removes from selectedBookmarks, and the copy
            // also fixes which bookmarks the final emission reports.
            val deletedBookmarks = selectedBookmarks.toSet()
            deletedBookmarks.forEach {
                deleteBookmark(it)
                selectedBookmarks.remove(it)
                // Emitting after each removal lets collectors see the selection shrink as each
                // deletion completes.
                selectedBookmarksMutableFlow.emit(selectedBookmarks)
            }
            mutableDeletedBookmarksSharedFlow.emit(deletedBookmarks)
        }
    }

    fun disableEditMode() {
        setIsInEditMode(false)
    }

    fun enableEditMode() {
        setIsInEditMode(true)
    }

    /**
     * Adds or removes the bookmark, then emits the updated set from a launched coroutine.
     */
    fun toggleBookmarkSelection(bookmark: Bookmark) {
        if (selectedBookmarks.contains(bookmark)) {
            selectedBookmarks.remove(bookmark)
        } else {
            selectedBookmarks.add(bookmark)
        }
        scope.launch {
            selectedBookmarksMutableFlow.emit(selectedBookmarks)
        }
    }
}
