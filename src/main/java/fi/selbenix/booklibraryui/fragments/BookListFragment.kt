/*
 * Fragment that shows one named book list and pushes its filtered books into a
 * BookListFragmentHelper. createFragment stores the list identifier, title, composition name and
 * parent title as arguments. onCreate reads them, builds the helper, applies any library that is
 * already loaded and logs a category-open event. onCreateView hands the inflated views to the
 * helper, and each library update re-fetches the composition to refresh the list. The helper
 * exists only after onCreate has found a context, and every later call reaches it through a
 * null-safe call.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookListBinding
import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Optional
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy

class BookListFragment : ActionBarUpdatingFragment() {

    private var parentTitle: String? = null
    private var listIdentifier: String? = null
    private var title: String? = null
    private var helper: BookListFragmentHelper? = null
    private val eventLogger: ProviderSingleWrapper<Optional<LibraryEventLogger>> = Provider.eventLogger
    private val compositionProvider: ProviderSingleWrapper<CompositionProvider> = Provider.compositionProvider

    /**
     * Read from the arguments on every access rather than cached, so it is null until
     * createFragment has set them.
     */
    private val compositionName: String? get() = arguments?.getString("compositionname")
    override val actionBarId: Int? = null
    override val actionBarTitle: String? get() = title

    companion object {
        /**
         * The title falls back to the identifier: createFragment("crime", null, parentTitle =
         * "Fiction") stores "crime" as the title. A null compositionName makes
         * onBookLibraryUpdated do nothing.
         */
        fun createFragment(listIdentifier: String?, title: String?, compositionName: String? = null, parentTitle: String?): BookListFragment {
            val args = Bundle().apply {
                putString("listidentifier", listIdentifier)
                putString("title", title ?: listIdentifier)
                putString("compositionname", compositionName)
                putString("parenttitle", parentTitle)
            }
            return BookListFragment().apply {
                arguments = args
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a context the method returns early, leaving the argument fields and the helper
        // null, so the later helper calls do nothing.
        val context = this.context ?: return

        listIdentifier = arguments?.getString("listidentifier")
        title = arguments?.getString("title")
        parentTitle = arguments?.getString("parenttitle")

        helper = BookListFragmentHelper(context)
        // If the library is already available, the list is filled now rather than waiting for the
        // next update. A null result just skips this step.
        val bookLibrary = Provider.bookLibrary.get()
        if (bookLibrary != null) {
            onBookLibraryUpdated(bookLibrary)
        }

        eventLogger.get {
            it.value.let {
                it?.onEvent(Event.create("Did open book category").apply {
                    setAttribute("BookCategory", title)
                    // Null entries are dropped, so parentTitle "Fiction" with title "Crime" gives
                    // ["Fiction", "Crime"], and a null parent gives ["Crime"].
                    val categoryPath = listOf(parentTitle, title).filterNotNull()
                    setAttribute("BookCategoryPath", categoryPath)
                })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BooklibraryuiFragmentBookListBinding.inflate(inflater, container, false)
        binding.fragmentLibraryBookType.let {
            // The helper wires the book list view together with the book-type filter view, using
            // the shared bookListFilters.
            helper?.setupView(binding.booklibraryBookListView.root, it.root, BookListFragmentHelper.bookListFilters)
        }
        return binding.root
    }

    override fun onDestroyView() {
        // The helper is released before super tears the view down.
        helper?.onDestroy()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The filter is reapplied each time the fragment becomes visible.
        helper?.setFilter()
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        val compositionName = compositionName ?: return

        // The composition is requested with cache = false on every update. A list identifier it
        // does not contain yields an empty list, which is still filtered and passed to the helper.
        compositionProvider.single.flatMap { it.composition(compositionName, cache = false) }.subscribeBy(
            onSuccess = {
                val books = it.bookListBooks(this.listIdentifier) ?: emptyList()
                helper?.onBookListShouldUpdate(BookListFragmentHelper.bookListFilteredBooks(books))
            }
        )
    }
}
