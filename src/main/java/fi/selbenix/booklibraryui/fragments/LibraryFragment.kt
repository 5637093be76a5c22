/*
 * Shows the library as a filtered list of books, podcast episodes and playlists, switching between
 * loading, content, error and empty-placeholder views, with an edit mode for deleting selected
 * items. Each reload goes through updateBookList, which waits for the filter controller and
 * playlist store, splits the library per filter, hands that split to the BookListFragmentHelper
 * and keeps the ALL list in books. The helper owns list rendering, filter choice and selection,
 * and gets this fragment as its DeleteDelegate. The chosen filter survives view recreation through
 * lastKnownFilter and process death through the saved state, and is reapplied in onStart.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.ModalSpinner
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.updateViewsWithViewState
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentLibraryBinding
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.feed.ViewState
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID

internal class LibraryFragment : ActionBarUpdatingFragment(), BookListFragmentHelper.DeleteDelegate {
    override val actionBarTitle = null
    override val actionBarId = R.id.booklibraryui_navigation_library
    /**
     * Latest library passed to onBookLibraryUpdated; onResume reloads the list from it.
     */
    private var library: BookLibrary? = null
    /**
     * The ALL list from the last successful load, used for the empty check and to find items by
     * GUID when deleting; it stays null until a load succeeds.
     */
    private var books: List<Metadata>? = null
    private var helper: BookListFragmentHelper? = null
    private var binding: BooklibraryuiFragmentLibraryBinding? = null
    /**
     * Passed to the helper's setupView; restored from saved state so a recreated fragment reuses
     * the same value.
     */
    private var filterUuid: UUID? = null
    private val readingListController: ProviderSingleWrapper<ReadingListController> = Provider.readingListController
    private var deleteButtonContainer: View? = null
    private var topBarDeleteButton: TextView? = null
    /**
     * Filter that onStart reapplies once and then clears; set when the view is destroyed or from
     * saved state.
     */
    private var lastKnownFilter: Filter? = null
    private val filterController = Provider.libraryFilterController
    private val bookLibraryController = Provider.bookLibraryController
    private val disposeBag = CompositeDisposable()
    private val playlistStore: ProviderSingleWrapper<Optional<PlaylistStore>> = Provider.playlistStore
    /**
     * Last state recorded by setViewState; onViewCreated applies it to newly created views.
     */
    private var viewState = ViewState.LOADING

    private fun checkIfListIsEmpty() {
        val binding = binding ?: return

        val selectedFilter = helper?.getCurrentFilter()
        val hasBooksForAllFilter = books?.isNotEmpty() == true
        val listForDownloadFilterIsEmpty = helper?.listForFilter(Filter.DOWNLOADED)?.isNotEmpty() == true
        // The placeholder shows when the ALL list is null or empty, unless DOWNLOADED is selected
        // and the helper's list for it has entries; e.g. no books, DOWNLOADED selected and two
        // downloaded items keeps the list visible.
        val showEmptyView = !hasBooksForAllFilter && !(selectedFilter == Filter.DOWNLOADED && listForDownloadFilterIsEmpty)

        if (showEmptyView) {
            binding.booklibraryBookListView.bookListView.visibility = View.INVISIBLE
            // The placeholder data arrives through the reading list controller; if it is null, the
            // list stays hidden and no empty view is shown either.
            readingListController.get { controller ->
                val data = controller.emptyListPlaceholder()
                if (data != null) {
                    binding.booklibraryuiLibraryEmptyContainer.visibility = View.VISIBLE
                    binding.booklibraryuiLibraryEmptyDescription.text = data.description
                    val buttonTitle = data.buttonTitle
                    if (buttonTitle != null) {
                        binding.booklibraryuiLibraryEmptyButton.visibility = View.VISIBLE
                        binding.booklibraryuiLibraryEmptyButton.text = buttonTitle
                    } else {
                        binding.booklibraryuiLibraryEmptyButton.visibility = View.INVISIBLE
                    }
                } else {
                    binding.booklibraryuiLibraryEmptyContainer.visibility = View.INVISIBLE
                }
            }
        } else {
            binding.booklibraryBookListView.bookListView.visibility = View.VISIBLE
            binding.booklibraryuiLibraryEmptyContainer.visibility = View.INVISIBLE
        }
    }

    private fun configureEditModeContainer(binding: BooklibraryuiFragmentLibraryBinding) {
        deleteButtonContainer = binding.booklibraryuiEditModeButtonContainer
        binding.booklibraryuiEditModeSelectAllButton.setOnClickListener { helper?.didPressSelectAllButton() }
        binding.booklibraryuiEditModeDeleteButton.setOnClickListener { onDidPressDeleteButton() }
    }

    private fun getFilters(): List<Filter> {
        // When the controller or its UI configuration is not there, these three filters are used.
        return bookLibraryController.get()?.uiConfiguration?.libraryFilters
            ?: listOf(Filter.ALL, Filter.AUDIOBOOKS, Filter.DOWNLOADED)
    }

    private fun onDidPressDeleteButton() {
        val context = this.activity ?: return
        helper?.let { helperInstance ->
            val items = helperInstance.selectedItemCount

            // The item count is read once, when the alert is built, and used for both the plural
            // choice and the number shown.
            val alert = AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.booklibraryui_delete_books_alert_title))
                .setMessage(context.resources.getQuantityString(R.plurals.booklibraryui_delete_books_alert_message, items, items))
                .setPositiveButton(context.getString(R.string.booklibraryui_delete_books_alert_delete)) { _, _ ->
                    // The helper is read again, as it may have changed while the alert was showing.
                    helper?.didPressDeleteButton()
                }
                .setNegativeButton(context.getString(R.string.booklibraryui_delete_books_alert_cancel)) { _, _ -> }.create()

            alert.show()
        }
    }

    private fun setViewState(newState: ViewState) {
        // Returns before recording the state when no view exists, so onViewCreated later applies
        // the state recorded before.
        val binding = binding ?: return

        viewState = newState
        updateViewsWithViewState(newState, binding.booklibraryuiLibraryContent, binding.booklibraryuiLibraryLoading.root, binding.booklibraryuiLibraryLoadingError.root)
    }

    private fun updateBookList(library: BookLibrary) {
        // True for both null and empty books, so the loading view covers only a list with nothing
        // to show; a refresh keeps the current list visible.
        if (books?.isEmpty() != false) {
            setViewState(ViewState.LOADING)
        }

        val getFilterController = filterController.single
        val getPlaylists = playlistStore.single
        // apply returns a Single of per-filter lists, hence the flatMap; on success the content
        // view is shown, the helper gets every list and books takes the ALL entry, or null if that
        // filter is absent.
        Single.zip(getFilterController, getPlaylists, { controller, playlistStore -> controller.apply(getFilters(), library, playlistStore.value) })
            .flatMap { it }
            .subscribeBy(
                onError = {
                    Log.warn(it)
                    if (books == null) {
                        // Only a failure before any successful load shows the error view; later
                        // failures are logged and the old list stays.
                        setViewState(ViewState.ERROR)
                    }
                },
                onSuccess = { result ->
                    setViewState(ViewState.CONTENT)
                    helper?.onBookListShouldUpdate(result)
                    books = result.firstOrNull { it.first == Filter.ALL }?.second
                    checkIfListIsEmpty()
                }
            )
    }

    private fun updateEditModeButtons(itemsSelectedCount: Int) {
        // Runs the block with the value as receiver only when it is non-null.
        fun <T> T?.ifNonNull(block: T.() -> Unit) {
            this?.also(block)
        }

        binding?.ifNonNull {
            booklibraryuiEditModeDeleteButton?.ifNonNull {
                text = this@LibraryFragment.resources.getQuantityString(R.plurals.booklibraryui_delete_books, itemsSelectedCount, itemsSelectedCount)
                // Deletion needs at least one selected item; zero disables the button.
                isEnabled = itemsSelectedCount > 0
            }
        }
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        library = bookLibrary
        updateBookList(bookLibrary)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = context ?: return
        val allowsEditing = resources.getBoolean(R.bool.booklibraryui_library_edit_mode_enabled)
        // The fragment is passed as delete delegate only when the edit mode resource is enabled;
        // the callback reruns the empty check whenever the helper asks for it.
        helper = BookListFragmentHelper(context, if (allowsEditing) this else null) {
            checkIfListIsEmpty()
        }
        // Restores the UUID if the saved state has the key; a value that is not a UUID gives null
        // here.
        filterUuid = if (savedInstanceState != null && savedInstanceState.containsKey(FILTER_UUID_KEY)) {
            if (Build.VERSION.SDK_INT >= 33) {
                savedInstanceState.getSerializable(FILTER_UUID_KEY, UUID::class.java)
            } else {
                @Suppress("DEPRECATION") savedInstanceState.getSerializable(FILTER_UUID_KEY) as? UUID
            }
        } else {
            UUID.randomUUID()
        }

        // Starts a load at once if a library is already available; later updates come through
        // onBookLibraryUpdated.
        Provider.bookLibrary.get()?.let(::onBookLibraryUpdated)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BooklibraryuiFragmentLibraryBinding.inflate(inflater, container, false)
        // Throws if the layout has no such RadioGroup.
        val bookTypeGroup: RadioGroup = binding.root.findViewById<RadioGroup>(R.id.fragmentLibraryBookType)!!
        val filterPickerItem = binding.root.findViewById<View>(R.id.booklibraryui_media_filter_picker_item)

        // Stored before the helper is set up, so callbacks that reach checkIfListIsEmpty or
        // setViewState find a view.
        this.binding = binding

        configureEditModeContainer(binding)

        helper?.let {
            val listView = binding.booklibraryBookListView.bookListView

            it.setupView(
                listView,
                bookTypeGroup,
                getFilters(),
                filterPickerItem,
                filterUuid,
            )
        }

        // The placeholder button's action is left to the reading list controller.
        binding.booklibraryuiLibraryEmptyButton.setOnClickListener {
            readingListController.get {
                it.onEmptyListPlaceholderButtonClicked()
            }
        }

        return binding.root
    }

    // The selected items can be books, podcast episodes or playlists; their GUIDs are sorted
    // into reading list GUIDs and playlist GUIDs and removed accordingly.
    override fun onDeleteItems(guids: List<Guid>) {
        Log.debug { "Count of items to delete: ${guids.size}" }

        val context = context ?: return
        val readingListGuids = mutableListOf<Guid>()
        val playlistGuids = mutableListOf<Guid>()
        val flowCollectionItems = mutableListOf<Metadata>()

        // Each GUID is matched to the first item of the ALL list that lists it; GUIDs with no
        // match are dropped.
        for (guid in guids) {
            val item = books?.firstOrNull {
                it.guids().contains(guid)
            }
            if (item != null) {
                flowCollectionItems.add(item)
            }
        }

        // Books and episodes contribute all their GUIDs to the reading list removal; playlists
        // contribute their own GUID for deletion.
        for (flowCollectionItem in flowCollectionItems) {
            when (flowCollectionItem) {
                is SharedBookMetadata, is PodcastEpisode -> {
                    readingListGuids.addAll(flowCollectionItem.guids())
                }
                is PlaylistResponse -> {
                    playlistGuids.add(flowCollectionItem.guid)
                }
                else -> { /* ignore other than books, podcast episodes, and playlists */ }
            }
        }

        // Called even when no reading list GUIDs were found.
        readingListController.get {
            it.removeFromReadingList(readingListGuids)
        }

        // A modal spinner blocks the screen until every playlist deletion finishes.
        if (playlistGuids.isNotEmpty()) {
            val playlistStore = playlistStore.get()?.value
            val spinner = ModalSpinner(context).also { it.show() }
            val deletePlaylistActions = playlistGuids.map { playlistStore?.deletePlaylist(it) }

            // Completes only when all deletions succeed; on any failure a toast is shown and
            // delete mode stays on.
            Single.zip(deletePlaylistActions) {
                Log.debug { "Deletion completed" }
            }.subscribeBy(
                onError = {
                    Log.error(it)
                    spinner.dismiss()
                    Toast.makeText(context, R.string.booklibraryui_playlist_delete_failed, Toast.LENGTH_SHORT).show()
                },
                onSuccess = {
                    spinner.dismiss()

                    // Leave delete mode once the deletion is done.
                    helper?.inDeleteMode = false
                },
            )
        } else {
            // Leave delete mode once the deletion is done.
            helper?.inDeleteMode = false
        }
    }

    override fun onDestroy() {
        helper?.onDestroy()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Saves the current filter so onStart can reapply it to the next view.
        lastKnownFilter = helper?.getCurrentFilter()
        helper?.onDestroy()
        // Drops the playlist update subscription made in onViewCreated, so a new view subscribes
        // again.
        disposeBag.clear()
        binding = null
        deleteButtonContainer = null
        topBarDeleteButton = null

        super.onDestroyView()
    }

    override fun onDidEnterDeleteMode() {
        // Entering delete mode relabels the top bar button, refreshes the delete button and shows
        // the edit controls.
        Log.debug { "" }
        // Ensure the top bar "Edit"/"Done" button shows correct text.
        topBarDeleteButton?.text = getString(R.string.booklibraryui_done)
        // Ensure correct button name and enabled state at all times
        updateEditModeButtons(helper?.selectedItemCount ?: 0)
        // Shows the edit-mode buttons set up in configureEditModeContainer.
        deleteButtonContainer?.visibility = View.VISIBLE
    }

    override fun onDidExitDeleteMode() {
        Log.debug { "" }
        // Ensure the top bar "Edit"/"Done" button shows correct text.
        topBarDeleteButton?.text = getString(R.string.booklibraryui_edit)
        // Hidden with GONE rather than INVISIBLE, so the buttons take no layout space outside
        // delete mode.
        deleteButtonContainer?.visibility = View.GONE
    }

    override fun onDidUpdateSelection(param: Int) {
        Log.debug { "selected item count: $param" }
        // Ensure correct button name and enabled state at all times
        updateEditModeButtons(param)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume once a library has been received.
        library?.let { updateBookList(it) }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        filterUuid?.also {
            savedInstanceState.putSerializable(FILTER_UUID_KEY, it)
        }
        helper?.getCurrentFilter()?.also {
            // The filter is saved by ordinal, so restoring relies on Filter keeping its constant
            // order.
            savedInstanceState.putInt(FILTER_KEY, it.ordinal)
        }
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Called with null when nothing was saved; the filter is applied only once per start.
        helper?.setFilter(lastKnownFilter)
        lastKnownFilter = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Applies the state recorded so far to the new content, loading and error views.
        setViewState(viewState)
        binding?.booklibraryuiLibraryLoadingError?.booklibraryuiLoadingErrorOverlayRetryButton?.setOnClickListener {
            // Retry reloads from the current library provider, not from the library field.
            Provider.bookLibrary.get()?.let { updateBookList(it) }
        }
        topBarDeleteButton = view.findViewById(R.id.booklibraryui_action_bar_delete_mode_button)
        // Toggles the helper's delete mode.
        topBarDeleteButton?.setOnClickListener {
            helper?.let {
                val currentMode = it.inDeleteMode
                it.inDeleteMode = !currentMode
            }
        }

        playlistStore.get { playlistStore ->
            playlistStore.value?.let {
                // Every playlist store update reloads the list from the current library.
                it.didUpdate.subscribeBy(onNext = { Provider.bookLibrary.get()?.let(::updateBookList) })
                    .disposeIn(disposeBag)
            }
        }

        savedInstanceState
            ?.takeIf { it.containsKey(FILTER_KEY) }
            ?.also {
                val index = it.getInt(FILTER_KEY)
                // The saved ordinal becomes lastKnownFilter, which the following onStart applies.
                lastKnownFilter = Filter.entries.toTypedArray()[index]
            }
    }

    companion object {
        /**
         * Bundle keys for the filter UUID and the selected filter's ordinal.
         */
        private const val FILTER_UUID_KEY = "filteruuid"
        private const val FILTER_KEY = "filter"
    }
}
