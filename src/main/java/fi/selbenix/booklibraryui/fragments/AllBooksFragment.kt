/*
 * Lists the library's categories, optionally split into groups picked through a segmented radio
 * control, and opens a category's composition in the current library tab when a row is tapped.
 * Category data comes from Provider.bookLibraryCategories, once through the callback given to get
 * in onCreate and then as a stream subscribed in onCreateView. Every update goes through
 * updateCategories, which settles the selected group, rebuilds or hides the segmented control and
 * refreshes the adapter. View-bound objects live from onCreateView to onDestroyView, and colour
 * updates force a full redraw of the list.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BooksInCategories
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.AllBooksCategoryListAdapter
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.controllers.SegmentedControlController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentAllBooksBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiSegmentedControlRadioButtonBinding
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.disposables.CompositeDisposable

class AllBooksFragment : ActionBarUpdatingFragment() {
    override val actionBarId: Int = R.id.booklibraryui_navigation_all_books
    override val actionBarTitle: String? = null

    private val disposeBag = CompositeDisposable()
    private val bookLibraryCategories = Provider.bookLibraryCategories
    private var binding: BooklibraryuiFragmentAllBooksBinding? = null
    private var categories: BooksInCategories? = null
    /**
     * An empty string means no group is chosen yet; updateCategories replaces it with the first
     * group when the current value is not usable.
     */
    private var selectedGroup: String = ""
    private var segmentedControlController: SegmentedControlController? = null
    private var listViewAdapter: AllBooksCategoryListAdapter? = null
    private var listViewManager: RecyclerView.LayoutManager? = null
    private var listView: RecyclerView? = null

    private val categoryListIconProvider: CategoryListIconProvider?
        get() {
            return Provider.categoryListIconProvider.get()
        }

    private val hideMusic: Boolean
        get() {
            return resources.getBoolean(R.bool.booklibraryui_only_books_and_audiobooks_in_all_books)
        }

    private val showSearchButton: Boolean
        get() {
            return resources.getBoolean(R.bool.booklibraryui_all_books_list_is_search)
        }

    private fun onCategorySelected(categoryName: String) {
        Log.debug { categoryName }
        val categories = categories ?: return
        // If the selected group has no category with this name, the tap is ignored and nothing
        // opens.
        val description = categories.category(selectedGroup, categoryName) ?: return

        val fragment =
            CompositionFragment.createCategoryFragment(
                categoryName,
                description.compositionName,
                description.bookListName
            )
        openFragmentInCurrentBookLibraryTab(fragment)
    }

    private fun onSearchButtonClicked() {
        val fragment = searchFragment(getString(R.string.booklibraryui_title_search))
        openFragmentInCurrentBookLibraryTab(fragment)
    }

    private fun searchFragment(title: String): SearchFragment {
        // When the resource limits the list to books and audiobooks, search is limited to books
        // too, so results match what the list offers.
        return if (hideMusic) {
            SearchFragment.kindSpecificSearchFragment(title, SearchFragment.SearchMediaKind.BOOKS)
        } else {
            SearchFragment.kindSpecificSearchFragment(title, SearchFragment.SearchMediaKind.ALL)
        }
    }

    private fun updateCategories(categories: BooksInCategories) {
        this.categories = categories

        // The previous group is kept only if it is non-blank, still present and there is not
        // exactly one group. For example, groups [A, B] with B selected keeps B; groups [C] always
        // selects C; no groups gives an empty string.
        this.selectedGroup =
            if (this.selectedGroup.isNotBlank() && categories.groups.size != 1 && categories.groups.contains(this.selectedGroup)) {
                this.selectedGroup
            } else {
                categories.groups.firstOrNull().orEmpty()
            }

        // The segmented control appears only for two or more groups, which also keeps
        // radioButtonViews non-empty for the first() fallback below.
        if (categories.groups.size > 1) {
            binding?.booklibrarySegmentedControl?.root?.visibility = View.VISIBLE
            updateSegmentedControl(binding?.booklibrarySegmentedControl?.root, categories)
        } else {
            binding?.booklibrarySegmentedControl?.root?.visibility = View.GONE
        }

        // A data refresh keeps the scroll position, whereas a group switch by the user scrolls to
        // the top (see the controller callback).
        updateCategoryList(false)
    }

    private fun updateCategoryList(scrollToTop: Boolean) {
        val categories = categories ?: return

        listViewAdapter?.setCategories(categories.categories(this.selectedGroup))

        if (scrollToTop) {
            listViewManager?.scrollToPosition(0)
        }
    }

    private fun updateSegmentedControl(segmentedControlView: RadioGroup?, categories: BooksInCategories) {
        if (segmentedControlView == null) {
            return
        }
        // Old buttons are removed first so that repeated category updates do not stack duplicate
        // buttons.
        segmentedControlView.removeAllViews()

        var selectedView: RadioButton? = null
        // map both inflates and adds each button, so button order follows categories.groups.
        val radioButtonViews =
            categories.groups.map { groupId ->
                val segmentedControlButtonBinding =
                    BooklibraryuiSegmentedControlRadioButtonBinding.inflate(
                        layoutInflater,
                        segmentedControlView,
                        false
                    )
                val radioButtonView = segmentedControlButtonBinding.root

                radioButtonView.text = groupId
                if (selectedGroup == groupId) {
                    selectedView = radioButtonView
                }
                segmentedControlView.addView(radioButtonView)
                radioButtonView
            }

        // If no button text matched selectedGroup, the first button is marked selected instead.
        segmentedControlController = SegmentedControlController(
            radioButtonViews,
            selectedView ?: radioButtonViews.first()
        ) { view ->
            this.selectedGroup = view.text.toString()
            updateCategoryList(true)
        }
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // No need to do anything here, the list updates in its own.
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null booksInCategories value falls back to an empty set, so categories is non-null
        // after this callback.
        bookLibraryCategories.get { updateCategories(it.booksInCategories.value ?: BooksInCategories.empty()) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = BooklibraryuiFragmentAllBooksBinding.inflate(inflater, container, false)

        listViewManager = LinearLayoutManager(context)
        // The adapter is seeded with any categories already known, so the list is filled before
        // the stream emits again.
        listViewAdapter =
            AllBooksCategoryListAdapter(
                LayoutInflater.from(context),
                categoryListIconProvider
            ) { onCategorySelected(it.title) }.also {
                    adapter ->
                adapter.setCategories(categories?.categories(this.selectedGroup))
            }

        // binding is null only after onDestroyView, so apply runs on a freshly inflated view.
        binding?.categoryListView?.apply {
            setHasFixedSize(true)
            layoutManager = listViewManager
            adapter = listViewAdapter
            listView = this
        }

        // Wait for the book library categories
        bookLibraryCategories.single
            .toObservable()
            .flatMap { it.booksInCategories }
            .subscribeBy(
                onNext = { this.updateCategories(it) }
            ).disposeIn(disposeBag)

        return binding?.root
    }

    override fun onDestroy() {
        // dispose ends the bag for good, while onDestroyView only clears it so the next
        // onCreateView can add new subscriptions.
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Dropping these references lets the old view hierarchy be collected while the fragment
        // itself stays alive.
        listView = null
        listViewAdapter = null
        listViewManager = null
        binding = null
        segmentedControlController = null
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (showSearchButton) {
            (view.findViewById<View?>(R.id.booklibraryui_action_bar_right_button) as? ImageButton)?.apply {
                setImageResource(R.drawable.booklibraryui_search_button)
                visibility = View.VISIBLE
                setOnClickListener { onSearchButtonClicked() }
            }
        }

        // This subscription sits in disposeBag, so it is cleared with the view in onDestroyView
        // and made again on the next onViewCreated.
        ColorProvider.colorsUpdated
            .subscribeBy(
                onNext = { listViewAdapter?.notifyDataSetChanged() }
            ).disposeIn(disposeBag)
    }
}
