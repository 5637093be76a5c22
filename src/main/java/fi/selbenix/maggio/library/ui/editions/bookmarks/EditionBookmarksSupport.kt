package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/** View types of the bookmark grid; the ordinals are the RecyclerView view types. */
enum class EditionBookmarksFragmentViewType {
    HEADER,
    BOOKMARK,
}

/** An adapter whose bookmark cells can be tapped. */
interface BookmarkTapSource {
    val bookmarkTappedFlow: SharedFlow<Bookmark>
}

/** Loads the user's bookmarks and publishes them (a failed load publishes the last known ones). */
class EditionBookmarksFragmentContentProvider(
    private val bookmarksProvider: BookmarksProvider,
    private val scope: CoroutineScope,
) {
    private val mutableBookmarksFlow = MutableSharedFlow<List<Bookmark>>(replay = 1)
    val bookmarksFlow: SharedFlow<List<Bookmark>> = mutableBookmarksFlow.asSharedFlow()

    fun load() {
        bookmarksProvider.load { bookmarks ->
            scope.launch { mutableBookmarksFlow.emit(bookmarks.orEmpty()) }
        }
    }

    /** Removes deleted bookmarks at once, before the next load confirms them. */
    fun removeLocally(deleted: Set<Bookmark>) {
        val current = mutableBookmarksFlow.replayCache.firstOrNull() ?: return
        scope.launch { mutableBookmarksFlow.emit(current - deleted) }
    }
}

/**
 * Builds the bookmarks screen once the bookmarks provider exists; without one (no bookmarks
 * endpoint in the app config) the empty text stays.
 */
internal fun loadEditionBookmarks(fragment: Fragment, context: Context, binding: FragmentEditionBookmarksBinding) {
    val bookmarksProvider = Provider.async?.bookmarksProvider
    if (bookmarksProvider == null) {
        Log.warn("No bookmarks provider")
        binding.empty.text = Provider.static.localeContext.getString(fi.selbenix.maggio.library.standalone.R.string.ui_no_bookmarks_message)
        return
    }
    val opener = EditionsInteractiveOpener { info -> Provider.navigationCoordinator.value?.openIssueBookmark(info) }
    EditionBookmarksController(
        context = context,
        binding = binding,
        bookmarksGateway = bookmarksProvider,
        bookmarksProvider = bookmarksProvider,
        localeContext = Provider.static.localeContext,
        editionOpener = opener,
        scope = fragment.viewLifecycleOwner.lifecycleScope,
    ).also { controller ->
        (fragment as? EditionBookmarksFragment)?.attachController(controller)
    }
}

internal fun EditionBookmarksController.handleBookmarks(
    deletionCoordinator: DeletionCoordinator,
    adapter: EditionBookmarksAdapter,
    bookmarks: List<Bookmark>,
) {
    deletionCoordinator.allBookmarks = bookmarks
    adapter.bookmarks = bookmarks
    updateView(bookmarks)
}

internal fun EditionBookmarksController.handleSelection(
    adapter: EditionBookmarksAdapter,
    deletionCoordinator: DeletionCoordinator,
    selected: Set<Bookmark>,
) {
    adapter.selectedBookmarks = selected.toSet()
    updateDeletionUI(deletionCoordinator.isInEditMode && selected.isNotEmpty())
}

internal fun handleDeletions(provider: EditionBookmarksFragmentContentProvider, deleted: Set<Bookmark>) {
    provider.removeLocally(deleted)
    provider.load()
}

/** In edit mode a tap selects; otherwise it opens the edition at the bookmarked page. */
internal fun handleTaps(deletionCoordinator: DeletionCoordinator, opener: EditionsInteractiveOpener, bookmark: Bookmark) {
    if (deletionCoordinator.isInEditMode) {
        deletionCoordinator.toggleBookmarkSelection(bookmark)
    } else {
        opener.openEdition(EditionOpeningInfo(bookmark.issueUuid, null, null, bookmark.pageNumber))
    }
}

internal fun deleteSelectedBookmarks(deletionCoordinator: DeletionCoordinator, adapter: EditionBookmarksAdapter) {
    deletionCoordinator.deleteSelectedBookmarks()
    adapter.selectedBookmarks = emptySet()
}
