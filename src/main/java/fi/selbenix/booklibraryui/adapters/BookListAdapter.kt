/*
 * Binds a list of book Metadata to RecyclerView rows. When the progress overlay resource is on and
 * a DeleteDelegate is given, it also tracks reading and listening positions per book guid.
 * setBooks diffs the old and new lists to register or unregister one shared PositionUpdate
 * listener, fetches positions for all new guids, and may set one maximum cover height shared by
 * all rows. The listener and the bulk fetch both write the three position maps, which
 * onBindViewHolder reads when drawing each row through BookListItemHelper. onDestroy releases the
 * width calculator and all listener registrations.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BindingOverrideAdapterFactoryImpl
import fi.selbenix.booklibraryui.BookListItemHelper
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.controllers.PositionUpdate
import fi.selbenix.booklibraryui.epub3.Epub3Locator
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.library.allGuids
import fi.selbenix.booklibraryui.library.audioGuid
import fi.selbenix.booklibraryui.library.textGuid
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

public class BookListAdapter(
    private val layoutInflater: LayoutInflater,
    private val itemWidthCalculator: BookListItemWidthCalculator,
    private val deleteDelegate: DeleteDelegate? = null,
    private val shouldCalculateMaxHeightForUnifiedCoverContainerHeight: Boolean = false,
    private val iconAndTextColor: Int? = null,
    private val selectionListener: (Metadata) -> Unit
) :
    RecyclerView.Adapter<BookLibraryListViewHolder>() {

    public enum class ListType {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * Supplies delete-mode state and item selection callbacks; its presence is also one of the two
     * conditions that enable position tracking.
     */
    public interface DeleteDelegate {
        public fun isInDeleteMode(): Boolean
        public fun isItemSelected(guid: Guid): Boolean
        public fun onDidSelectItem(guid: Guid)
        public fun onDidLongPressItem(guid: Guid)
    }

    private var books: List<Metadata>? = null
    /**
     * The position maps stay null until the first bulk fetch assigns them, so listener updates
     * that arrive earlier are dropped.
     */
    private var epubPositions: MutableMap<Guid, PositionMarker>? = null
    private var audiobookPositions: MutableMap<Guid, Position>? = null
    private var epub3Positions: MutableMap<Guid, Epub3Locator>? = null
    private val progressOverlayEnabled: Boolean =
        layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_progress_overlay_enabled)
    private val coverInfoProvider = Provider.coverInfoProvider

    /**
     * For a changed guid, stores or removes each of the three position kinds, then redraws only
     * the first book whose guids include that guid.
     */
    private val bookPositionListener: PositionUpdate = PositionUpdate(false) { guid: Guid, epubLocation: PositionMarker?, audioLocation: Position?, epub3Locator: Epub3Locator? ->
                if (epubLocation != null) {
                    epubPositions?.set(guid, epubLocation)
                } else {
                    epubPositions?.remove(guid)
                }

                if (audioLocation != null) {
                    audiobookPositions?.set(guid, audioLocation)
                } else {
                    audiobookPositions?.remove(guid)
                }

                if (epub3Locator != null) {
                    epub3Positions?.set(guid, epub3Locator)
                } else {
                    epub3Positions?.remove(guid)
                }

                val books = books
                // indexOfFirst gives -1 when no book matches; takeIf turns that into null so no
                // row is notified.
                val index: Int? = books?.indexOfFirst { it.guids().contains(guid) }?.takeIf { it != -1 }

                if (index != null && index >= 0) {
                    notifyItemChanged(index)
                }
            }

    /**
     * Null when tracking is off, which makes every bookPositions call in this class a no-op and
     * leaves the maps null.
     */
    private val bookPositions = if (progressOverlayEnabled && deleteDelegate != null) {
        Provider.bookPositions
    } else {
        null
    }

    private val bookListItemHelper =
        BookListItemHelper(
            layoutInflater.context,
            itemWidthCalculator,
            deleteDelegate,
            progressOverlayEnabled && deleteDelegate != null,
            selectionListener
        )

    init {
        // Stable ids come from getItemId, which hashes the book guid.
        setHasStableIds(true)
        itemWidthCalculator.setListener(object : BookListItemWidthCalculator.Listener {
            override fun onItemSizeChanged() {
                // A new item width changes every row's size, so all rows are redrawn.
                notifyDataSetChanged()
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookLibraryListViewHolder {
        // Rows are inflated only through the override factory from Provider; without a factory or
        // binding, creation throws IllegalStateException.
        val bindingFactory = getBindingOverrideAdapterFactory()
        val binding = bindingFactory?.bookListItemBinding(layoutInflater, parent)
        if (binding != null) {
            return BookLibraryListViewHolder(binding)
        }
        throw IllegalStateException("Binding is not available")
    }

    private fun getBindingOverrideAdapterFactory(): BindingOverrideAdapterFactoryImpl? {
        return Provider.bindingOverrideAdapterFactory.get()
    }

    override fun onBindViewHolder(holder: BookLibraryListViewHolder, position: Int) {
        val book = books?.get(position) ?: return
        bookListItemHelper.updateView(
            holder.binding,
            book,
            epubPositions?.get(book.textGuid),
            audiobookPositions?.get(book.audioGuid),
            epub3Positions?.get(book.textGuid),
            iconAndTextColor
        )
    }

    /**
     * Must run before books is replaced, since it needs the old list. Example: an old list [A, B]
     * and a new list [B, C] unregister A's guids and register C's; B is left alone because minus
     * compares by equality.
     */
    private fun updateBookPositions(
        oldBooks: List<Metadata>?,
        newBooks: List<Metadata>?
    ) {
        bookPositions?.get {
            if (oldBooks != null) {
                val removedBooks = oldBooks.minus(newBooks.orEmpty())
                val removedGuids = removedBooks.flatMap { it.guids() }
                for (guid in removedGuids) {
                    it.unregister(guid, bookPositionListener)
                }
            }

            if (newBooks != null) {
                val addedBooks = newBooks.minus(oldBooks.orEmpty())
                val addedGuids = addedBooks.flatMap { it.guids() }
                for (guid in addedGuids) {
                    it.register(guid, bookPositionListener)
                }
            }

            if (newBooks != null) {
                val newGuids = newBooks.allGuids()
                if (newGuids != null) {
                    // The fetched maps replace the current ones wholesale and trigger a full
                    // redraw.
                    it.positions(newGuids) { newEpubMap, newAudioMap, newEpub3Map ->
                        epubPositions = newEpubMap.toMutableMap()
                        audiobookPositions = newAudioMap.toMutableMap()
                        epub3Positions = newEpub3Map.toMutableMap()
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return books?.size ?: 0
    }

    override fun getItemId(position: Int): Long {
        val book = books?.get(position)
        // A null list or a book with a null guid yields NO_ID.
        return book?.guid?.hashCode()?.toLong() ?: RecyclerView.NO_ID
    }

    public fun onDestroy() {
        itemWidthCalculator.onDestroy()
        // Unregisters every guid of the current books from the shared listener.
        bookPositions?.get {
            books?.forEach { book ->
                book.guids().forEach { guid ->
                    it.unregister(guid, bookPositionListener)
                }
            }
        }
    }

    public fun setBooks(books: List<Metadata>?) {
        updateBookPositions(this.books, books)
        this.books = books
        setUnifiedMaxItemHeightIfNeeded(books)
        notifyDataSetChanged()
    }

    private fun setUnifiedMaxItemHeightIfNeeded(books: List<Metadata>?) {
        if (books != null && shouldCalculateMaxHeightForUnifiedCoverContainerHeight) {
            // Picks the largest height-to-width cover ratio. For example, covers of 300x450 and
            // 200x200 give 1.5, and with an item width of 200 the unified height is 300.
            val maxHeightToWidthRatio: Float = books.fold(0F) { max, book ->
                val coverInfo = coverInfoProvider.get()?.coverInfoForMetadata(book) ?: CoverInfo.empty
                val ratio = coverInfo.height.toFloat() / coverInfo.width.toFloat()
                if (ratio > max) ratio else max
            }
            // An empty list leaves the ratio at 0, so no unified height is set.
            if (maxHeightToWidthRatio > 0F) {
                val maxHeight = (itemWidthCalculator.getItemWidth() * maxHeightToWidthRatio).toInt()
                bookListItemHelper.setUnifiedMaxItemHeight(maxHeight)
            }
        }
    }
}
