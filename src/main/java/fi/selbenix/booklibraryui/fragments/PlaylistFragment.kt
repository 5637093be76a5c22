/*
 * Shows one playlist as a list and lets the user play it, download it, delete it, rename it,
 * reorder or remove its tracks, or build a new playlist from a single track. The fragment
 * arguments carry the stored playlist guid, an optional track guid to add, or both. playlist()
 * picks what to show: first the working edit copy, then a tentative copy built in onCreate, then
 * the stored playlist. Changes to state or data end in updateViews, which rebuilds a
 * PlaylistViewModel and pushes it to the adapter and action bar buttons only when it differs from
 * the last one. Async work goes into disposeBag, which is cleared when the view is destroyed.
 */
package fi.selbenix.booklibraryui.fragments

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibraryui.ModalSpinner
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.PlaylistAdapter
import fi.selbenix.booklibraryui.adapters.PlaylistViewHolder
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentPlaylistBinding
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.booklibraryui.playlists.DownloadStartResult
import fi.selbenix.booklibraryui.playlists.PlaylistDownloadManager
import fi.selbenix.booklibraryui.playlists.PlaylistEdit
import fi.selbenix.booklibraryui.playlists.PlaylistOpeningPolicy
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.viewmodel.PlaylistViewModel
import fi.selbenix.booklibraryui.viewmodel.PlaylistViewModelItem
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.CompatUtils
import io.reactivex.disposables.CompositeDisposable

/**
 * Serves as the adapter's listener for row taps and drags, and as a player event listener that is
 * registered with the book library while the view exists.
 */
class PlaylistFragment : ActionBarUpdatingFragment(), PlaylistAdapter.Listener, PlayerEventListener {
    private val playlistStore: ProviderSingleWrapper<Optional<PlaylistStore>> = Provider.playlistStore
    private val coverInfoProvider: ProviderSingleWrapper<CoverInfoProvider> = Provider.coverInfoProvider
    private val appContentProvider: ProviderSingleWrapper<AppContentProvider> = Provider.appContentProvider
    private val disposeBag = CompositeDisposable()
    private val bookLibrary: ProviderSingleWrapper<BookLibrary> = Provider.bookLibrary

    /**
     * None or Editing, each with a waiting flag that drives the modal spinner; copyState(true)
     * keeps the variant and only marks it as waiting.
     */
    private var state: PlaylistViewModel.State = PlaylistViewModel.State.None(false)

    private var binding: BooklibraryuiFragmentPlaylistBinding? = null
    private var viewModel: PlaylistViewModel? = null

    /**
     * Built in onCreate when a track is being added, either as a new one-track playlist or as the
     * stored playlist with the track appended; it is not saved until commitEdits succeeds.
     */
    private var tentativePlaylist: PlaylistResponse? = null
    /**
     * Working copy while editing; set by startEditing and dropped on cancel or after a commit, so
     * reordering and deleting tracks do nothing while it is null.
     */
    private var editedPlaylist: PlaylistResponse? = null
    private var downloadManager: PlaylistDownloadManager? = null
    private var listAdapter: PlaylistAdapter? = null
    private var listView: RecyclerView? = null
    private var modalSpinner: ModalSpinner? = null

    // For reordering
    private val itemTouchHelper = ItemTouchHelper(
        object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // Only track rows get drag flags; headers and other row types return 0 and cannot be
            // moved or used as drop targets.
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                return if (viewHolder.itemViewType == PlaylistViewModelItem.Type.TRACK.ordinal) {
                    makeMovementFlags(getDragDirs(recyclerView, viewHolder), getSwipeDirs(recyclerView, viewHolder))
                } else {
                    0
                }
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return onRecyclerViewItemMoved(viewHolder, target, recyclerView)
            }

            // Turned off because drags start only through onDidStartDrag, from the adapter's
            // handle.
            override fun isLongPressDragEnabled(): Boolean = false

            // Swipe directions were given as 0, so this is never triggered.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }
    )

    private fun getHasTransparentActionBar(): Boolean {
        return context?.resources?.getBoolean(R.bool.booklibraryui_book_detail_view_transparent_action_bar) ?: false
    }

    /**
     * Created lazily and kept until onDestroyView. It needs both a store and a playlist guid, so a
     * new, unsaved playlist has no manager. Its event subscription lives in disposeBag: state
     * changes refresh the views and errors show a toast.
     */
    private fun downloadManager(): PlaylistDownloadManager? {
        downloadManager?.let { return it }

        downloadManager = playlistStore.get()?.value?.let { playlistStore ->
            getPlaylistGuid()?.let { playlistGuid ->
                PlaylistDownloadManager(playlistStore, playlistGuid).also {
                    disposeBag.add(it.events.subscribeBy { event ->
                        when (event) {
                            PlaylistDownloadManager.Event.DownloadStateChanged -> {
                                updateViews()
                            }

                            PlaylistDownloadManager.Event.DownloadError -> {
                                downloadErrorToast()
                            }
                        }
                    })
                }
            }
        }

        return downloadManager
    }

    private fun getPlaylistGuid(): Guid? {
        return arguments?.let {
            // On API 33 and later the typed getParcelable is used; older versions use the untyped
            // call and a safe cast, which yields null if the value is not a Guid.
            if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable(KEY_PLAYLIST_GUID, Guid::class.java)
            } else {
                it.getParcelable<Parcelable>(KEY_PLAYLIST_GUID) as? Guid
            }
        }
    }

    private fun getNewTrackGuid(): Guid? {
        return arguments?.let {
            if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable(KEY_NEW_TRACK_GUID, Guid::class.java)
            } else {
                it.getParcelable<Parcelable>(KEY_NEW_TRACK_GUID) as? Guid
            }
        }
    }

    /**
     * Example: while editing, the edit copy wins even if the store has since updated; with no edit
     * or tentative copy, the stored playlist for the argument guid is used, or null if none
     * exists.
     */
    private fun playlist(): PlaylistResponse? {
        return editedPlaylist ?: tentativePlaylist ?: run {
            playlistStore.get()?.value?.let { playlistStore ->
                getPlaylistGuid()?.let { playlistGuid ->
                    playlistStore.playlist(playlistGuid)
                }
            }
        }
    }

    /**
     * True only for arguments from create(track). After a successful commit the arguments hold a
     * playlist guid, so this becomes false.
     */
    private fun isNewPlaylist(): Boolean = getPlaylistGuid() == null && getNewTrackGuid() != null

    // At this point we may already have a playlist guid
    private fun startEditing() {
        // Copies whatever playlist() resolves, so a tentative playlist with its added track
        // becomes the edit copy.
        editedPlaylist = playlist()
        state = PlaylistViewModel.State.Editing(false)
    }

    private fun commitEdits() {
        // Without a view there is no context for the failure toast, so nothing is committed.
        val rootView = view ?: return
        playlistStore.get()?.value?.let { playlistStore ->
            // If there is an invalid empty name when editing finished we have to rename it with some default
            if (editedPlaylist?.name?.isBlank() == true) {
                editedPlaylist = editedPlaylist?.copy(name = getString(R.string.booklibraryui_default_playlist_title))
            }

            // Only proceed if there are changes
            editedPlaylist?.let { editedPlaylist ->
                val currentPlaylist = playlistStore.playlist(editedPlaylist.guid)
                // Unchanged edits leave edit mode without a request.
                if (currentPlaylist == editedPlaylist) {
                    this.editedPlaylist = null
                    state = PlaylistViewModel.State.None(false)
                    return
                }
                // Keeps Editing but marks it waiting, so the spinner shows while the request runs.
                state = state.copyState(true)
                // New playlists are created from tracks and name only; existing ones are sent with
                // their guid and the revision the edit copy was taken from.
                val request = if (isNewPlaylist()) {
                    playlistStore.createPlaylist(PlaylistEdit.new(editedPlaylist.tracks, editedPlaylist.name))
                } else {
                    playlistStore.editPlaylist(
                        editedPlaylist.guid,
                        PlaylistEdit.edit(editedPlaylist.tracks, editedPlaylist.name, editedPlaylist.revision)
                    )
                }
                val disposable = request.subscribeBy({ error ->
                    Log.warn(error)
                    Toast.makeText(
                        rootView.context,
                        R.string.booklibraryui_playlist_edit_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                    // On failure the edit copy is kept and the waiting flag cleared, so the user
                    // can retry with Done or cancel.
                    state = PlaylistViewModel.State.Editing(false)
                    updateViews()
                }, { result ->
                    Log.debug { "Playlist edited successfully" }
                    // Without this, old playlist will overwrite the one sent in the bundle below
                    this.editedPlaylist = null
                    this.tentativePlaylist = null
                    // Replacing the arguments makes getPlaylistGuid return the saved guid and
                    // drops the track guid, so later loads come from the store and isNewPlaylist
                    // turns false.
                    arguments = Bundle().apply {
                        putParcelable(KEY_PLAYLIST_GUID, result.guid)
                        remove(KEY_NEW_TRACK_GUID)
                    }
                    state = PlaylistViewModel.State.None(false)
                    updateViews()
                })
                disposeBag.add(disposable)
            }
        }
    }

    private fun cancelEditing() {
        // Only the edit copy is dropped; a tentativePlaylist stays, so playlist() still shows an
        // added track on an existing playlist.
        editedPlaylist = null
        state = PlaylistViewModel.State.None(false)
        updateViews()
        // If cancelling out of a new unsaved playlist, just close it like closing tab
        if (isNewPlaylist()) {
            try {
                CompatUtils.getCompatFragmentManager(this)?.popBackStack()
            } catch (t: Throwable) {
                Log.warn(t)
            }
        }
    }

    /**
     * Bound to the action bar edit button: Done commits, Edit starts. commitEdits may leave the
     * state as waiting Editing until its request finishes.
     */
    private fun toggleEditing() {
        when (state) {
            is PlaylistViewModel.State.Editing -> commitEdits()
            is PlaylistViewModel.State.None -> startEditing()
        }
        updateViews()
    }

    private fun deletePlaylistAndClose() {
        val playlistGuid = getPlaylistGuid() ?: return
        playlistStore.get()?.value?.let { playlistStore ->
            val context = view?.context ?: return
            // Saved so both outcomes go back to the pre-delete state with the waiting flag
            // removed.
            val originalState = state
            state = state.copyState(true)
            updateViews()
            val disposable = playlistStore.deletePlaylist(playlistGuid).subscribeBy({ error ->
                Log.error(error)
                state = originalState
                updateViews()
                Toast.makeText(context, R.string.booklibraryui_playlist_delete_failed, Toast.LENGTH_SHORT).show()
            }, {
                state = originalState
                updateViews()
                // On success the fragment closes itself; errors from the fragment manager are only
                // logged.
                try {
                    CompatUtils.getCompatFragmentManager(this)?.popBackStack()
                } catch (t: Throwable) {
                    Log.warn(t)
                }
            })
            disposeBag.add(disposable)
        }
    }

    private fun onRecyclerViewItemMoved(
        from: RecyclerView.ViewHolder,
        to: RecyclerView.ViewHolder,
        recyclerView: RecyclerView
    ): Boolean {
        // Adapter positions; position 0 is the header row and never part of the track list.
        val fromPosition = from.bindingAdapterPosition
        val toPosition = to.bindingAdapterPosition
        // These may be header/footer view holders
        if (fromPosition == 0 || toPosition == 0) return false
        val viewModel = viewModel ?: return false
        val editedPlaylist = editedPlaylist ?: return false
        // Maps list rows to indices in the track list; -1 means the row is not a track.
        val fromIndex = viewModel.playlistIndexForViewModelIndex(fromPosition)
        val toIndex = viewModel.playlistIndexForViewModelIndex(toPosition)
        if (fromIndex == -1 || toIndex == -1) return false
        val tracks = editedPlaylist.tracks.toMutableList()
        // Swaps the two entries, for example tracks [A, B, C] with fromIndex 0 and toIndex 1
        // become [B, A, C].
        tracks[fromIndex] = editedPlaylist.tracks[toIndex]
        tracks[toIndex] = editedPlaylist.tracks[fromIndex]
        this.editedPlaylist = editedPlaylist.copy(tracks = tracks)
        // The view model is rebuilt and handed to the adapter directly, not through updateViews,
        // so notifyItemMoved can animate the row; storing it also means the next updateViews
        // compares against the reordered model.
        this.viewModel = viewModel().also {
            listAdapter?.viewModel = it
        }
        recyclerView.adapter?.notifyItemMoved(fromPosition, toPosition)
        return true
    }

    override val actionBarId: Int get() = R.id.booklibraryui_navigation_playlist

    override val actionBarTitle: String? get() {
        // With a transparent bar no title is shown, since the list is drawn under the bar.
        if (getHasTransparentActionBar()) {
            return null
        }
        return viewModel?.title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If we have a new track guid we're adding one to a playlist or creating a new one. Either way
        // update states accordingly and jump directly to editing mode.
        getNewTrackGuid()?.let { newTrackGuid ->
            tentativePlaylist = if (isNewPlaylist()) {
                // Starts with an empty name; commitEdits replaces a blank name with the default
                // title.
                PlaylistResponse.new(listOf(newTrackGuid), "")
            } else {
                // Appends the track at the end; if the store has no such playlist, this stays
                // null.
                playlist()?.let {
                    it.copy(tracks = it.tracks + newTrackGuid)
                }
            }
            // Runs before any view exists, so the first updateViews already shows edit mode.
            startEditing()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BooklibraryuiFragmentPlaylistBinding.inflate(inflater, container, false)
        this@PlaylistFragment.binding = binding
        this.listAdapter = PlaylistAdapter(inflater, this@PlaylistFragment).also {
            this.listView = binding.booklibraryuiPlaylistRecyclerView.apply {
                layoutManager = LinearLayoutManager(context).apply {
                    orientation = LinearLayoutManager.VERTICAL
                }
                adapter = it
            }
            // Required for drags started by onDidStartDrag to work on this list.
            itemTouchHelper.attachToRecyclerView(this.listView)
        }

        // Layout adjustment to full bleed the list
        val listLayoutParams = listView?.layoutParams as? ConstraintLayout.LayoutParams
        // With a transparent bar the list is pinned to the parent's top so it runs under the bar;
        // otherwise it starts below the bar.
        if (getHasTransparentActionBar()) {
            listLayoutParams?.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            binding.booklibraryCustomActionBar.root.setBackgroundColor(Color.TRANSPARENT)
        } else {
            listLayoutParams?.topToBottom = R.id.booklibrary_custom_action_bar
        }

        // Registers once the book library is available; it is removed again in onDestroyView.
        bookLibrary.single.subscribeBy { bookLibrary ->
            bookLibrary.addAudiobookPlayerEventListener(this@PlaylistFragment)
        }.disposeIn(disposeBag)

        return binding.root
    }

    override fun onDestroyView() {
        this@PlaylistFragment.binding = null
        bookLibrary.single.subscribeBy { bookLibrary ->
            bookLibrary.removeAudiobookPlayerEventListener(this@PlaylistFragment)
        }.disposeIn(disposeBag)
        modalSpinner?.dismiss()
        modalSpinner = null
        // Disposes pending requests so their callbacks do not touch a destroyed view; the bag can
        // still be used for the next view.
        disposeBag.clear()
        viewModel = null
        listView = null
        listAdapter?.listener = null
        listAdapter = null
        // The manager is rebuilt with a new event subscription the next time downloadManager() is
        // called.
        downloadManager?.dispose()
        downloadManager = null
        super.onDestroyView()
    }

    /**
     * Marks the state as waiting, asks the store to open the playlist for playback, then clears
     * the waiting flag; any policy other than Success shows the download error toast. A null
     * position leaves the start point to the store.
     */
    private fun openPlaylist(initialPosition: Position? = null) {
        val context = context ?: return
        playlistStore.get()?.value?.let { playlistStore ->
            getPlaylistGuid()?.let { playlistGuid ->
                state = state.copyState(true)
                updateViews()
                playlistStore.openPlaylist(context, playlistGuid, true, initialPosition).subscribeBy { policy ->
                    state = state.copyState(false)
                    updateViews()
                    if (policy != PlaylistOpeningPolicy.Success) {
                        downloadErrorToast()
                    }
                }?.let { disposeBag.add(it) }
            }
        }
    }

    override fun onDidClickItem(item: PlaylistViewModelItem) {
        // Only tracks open a details view
        if (item is PlaylistViewModelItem.Track) {
            val appContentProvider = appContentProvider.get() ?: return
            appContentProvider.albumMetadata(item.albumGuid)?.let { albumItem ->
                val guid = item.guid
                openFragmentInCurrentBookLibraryTab(
                    BookDetailsFragment.createTrackDetailsFragment(
                        item.albumGuid,
                        guid,
                        albumItem.kind
                    )
                )
            }
        }
    }

    override fun onDidClickCover(item: PlaylistViewModelItem) {
        if (item !is PlaylistViewModelItem.Track) {
            return
        }
        // Builds a Position from the tapped track's index, with the other two values zero.
        openPlaylist(
            Position(
                item.index,
                0L,
                0.0,
            )
        )
    }

    override fun onDidClickListenButton(item: PlaylistViewModelItem) {
        openPlaylist()
    }

    override fun onDidClickDeletePlaylist() {
        val context = context ?: return
        // Saved playlists need confirmation before deletion; a new, unsaved playlist has nothing
        // stored and is just closed.
        if (!isNewPlaylist()) {
            AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.booklibraryui_delete_playlist_alert_message))
                .setPositiveButton(context.getString(R.string.booklibraryui_delete_playlist_alert_delete)) { _, _ ->
                    deletePlaylistAndClose()
                }
                .setNegativeButton(context.getString(R.string.booklibraryui_delete_books_alert_cancel)) { _, _ -> }
                .create()
                .show()
            return
        }
        // A new unsaved playlist is simply closed
        try {
            CompatUtils.getCompatFragmentManager(this)?.popBackStack()
        } catch (t: Throwable) {
            Log.warn(t)
        }
    }

    override fun onDidEditTitle(title: String) {
        when (state) {
            is PlaylistViewModel.State.Editing -> {
                // Only stores the name; the views are not rebuilt here, and commitEdits picks it
                // up.
                if (editedPlaylist?.name != title) {
                    this.editedPlaylist = editedPlaylist?.copy(name = title)
                }
            }

            is PlaylistViewModel.State.None -> {
                // No real reason to record editing in other states
            }
        }
    }

    // While the download is toggled the view waits, the previous state
    // is restored once the download manager responds
    override fun onDidClickDownloadPlaylist() {
        // Reads the field instead of calling downloadManager(), so it does nothing until a manager
        // has been created, which happens during updateViews.
        val downloadManager = downloadManager ?: return
        val originalState = state
        state = originalState.copyState(true)
        updateViews()
        // Every result restores the original state; only AudiobookNotFoundError is shown to the
        // user.
        downloadManager.toggleDownload().subscribeBy { result ->
            state = originalState
            updateViews()
            when (result) {
                DownloadStartResult.Downloaded,
                DownloadStartResult.Started, DownloadStartResult.Stopped -> {
                    Log.debug { result.toString() }
                }

                DownloadStartResult.AudiobookNotFoundError -> {
                    Log.warn { "Audiobook not found" }
                    downloadErrorToast()
                }
            }
        }
    }

    private fun downloadErrorToast() {
        val context = context ?: return
        Toast.makeText(context, R.string.booklibraryui_download_failed, Toast.LENGTH_SHORT).show()
    }

    override fun onDidDeleteItem(item: PlaylistViewModelItem) {
        val viewModel = viewModel ?: return
        val editedPlaylist = editedPlaylist ?: return
        // Index in the view model rows, which include the header, so it matches adapter positions.
        val index = viewModel.items.indexOf(item)
        if (index == -1) return
        if (item is PlaylistViewModelItem.Track) {
            // Kotlin list minus removes only the first occurrence of the guid, so a track listed
            // twice keeps its other entry.
            this.editedPlaylist = editedPlaylist.copy(tracks = editedPlaylist.tracks - item.guid)
            this.viewModel = viewModel().also {
                this.listAdapter?.viewModel = it
            }
            // Removal animates the row; the changed notification then rebinds whatever row now
            // sits at that position.
            listAdapter?.notifyItemRemoved(index)
            listAdapter?.notifyItemChanged(index)
        }
    }

    // Dragging is started by the adapter since long press dragging is disabled
    override fun onDidStartDrag(viewHolder: PlaylistViewHolder) {
        itemTouchHelper.startDrag(viewHolder)
    }

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        // The player from the event is passed on, so the view model uses it instead of looking one
        // up in the store.
        updateViews(audiobookPlayer)
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        updateViews()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.root?.let { root ->
            root.findViewById<View?>(R.id.booklibraryui_action_bar_playlist_edit_button)?.apply {
                setOnClickListener {
                    toggleEditing()
                }
            }
        }
        // Any store update triggers a rebuild; updateViews skips work if the resulting model is
        // unchanged.
        playlistStore.get()?.value?.didUpdate?.let { didUpdate ->
            didUpdate.subscribeBy { updateViews() }?.let { disposeBag.add(it) }
        }

        // Colors are not part of the view model, so a full rebind is forced instead of going
        // through updateViews.
        ColorProvider.colorsUpdated.subscribeBy {
            listAdapter?.notifyDataSetChanged()
        }.disposeIn(disposeBag)

        updateViews()
    }

    private fun setSpinnerVisible(visible: Boolean) {
        // Each call dismisses any current spinner before maybe showing a new one, so at most one
        // is open.
        modalSpinner?.dismiss()
        modalSpinner = null
        if (visible) {
            context?.let {
                modalSpinner = ModalSpinner(it).apply {
                    show()
                }
            }
        }
    }

    /**
     * Returns null if a provider or the playlist is missing. Without an explicit player it uses
     * the store's existing player for this playlist, if any. Calling downloadManager() here is
     * what first creates the manager.
     */
    private fun viewModel(player: AudiobookPlayer? = null): PlaylistViewModel? {
        val appContentProvider = appContentProvider.get() ?: return null
        val coverInfoProvider = coverInfoProvider.get() ?: return null
        val playlist = playlist() ?: return null
        val player = player ?: getPlaylistGuid()?.let { playlistGuid ->
            playlistStore.get()?.value?.existingPlayer(playlistGuid)
        }
        return PlaylistViewModel.create(
            playlist,
            appContentProvider,
            coverInfoProvider,
            player,
            downloadManager()?.downloadState,
            state,
        )
    }

    private fun updateViews(player: AudiobookPlayer? = null) {
        // This can pop the fragment, and the rebuild below still runs.
        closeViewIfNotLoggedIn()

        val viewModel = viewModel(player)

        if (viewModel == null) {
            return
        }
        // Relies on view model equality; an equal model means no button changes and no adapter
        // rebind.
        if (viewModel == this.viewModel) {
            Log.debug {
                "View model has not changed, not updating views"
            }
            return
        }
        Log.debug {
            "View model changed, updating views"
        }

        // Without a view the model is not stored, so the next call compares against the old one
        // and updates again.
        view?.let { rootView ->
            val editButton = rootView.findViewById<TextView>(R.id.booklibraryui_action_bar_playlist_edit_button)!!
            val cancelButton = rootView.findViewById<View>(R.id.booklibraryui_action_bar_playlist_cancel_button)!!
            val backButton = rootView.findViewById<View>(R.id.backButton)!!

            when (viewModel.state) {
                is PlaylistViewModel.State.None -> {
                    editButton.text = getString(R.string.booklibraryui_edit)
                    editButton.isEnabled = true
                    cancelButton.visibility = View.GONE
                    cancelButton.setOnClickListener(null)
                    cancelButton.isEnabled = false
                    backButton.visibility = View.VISIBLE
                    backButton.isEnabled = true
                    setSpinnerVisible((viewModel.state as PlaylistViewModel.State.None).isWaiting)

                    // Compares against the previous model before it is replaced below, so the
                    // keyboard is hidden only when leaving edit mode.
                    if (this.viewModel?.state is PlaylistViewModel.State.Editing) {
                        ContextCompat.getSystemService(rootView.context, InputMethodManager::class.java)
                            ?.hideSoftInputFromWindow(rootView.windowToken, 0)
                    }
                }

                is PlaylistViewModel.State.Editing -> {
                    editButton.text = getString(R.string.booklibraryui_done)
                    editButton.isEnabled = true
                    editButton.visibility = View.VISIBLE
                    cancelButton.setOnClickListener {
                        cancelEditing()
                    }
                    cancelButton.isEnabled = true
                    backButton.visibility = View.GONE
                    backButton.isEnabled = false
                    setSpinnerVisible((viewModel.state as PlaylistViewModel.State.Editing).isWaiting)
                }
            }

            // Stored only after the buttons are set, which keeps the equality check and the
            // keyboard check above in step.
            this.viewModel = viewModel
            listAdapter?.viewModel = viewModel
            listAdapter?.notifyDataSetChanged()
        }
    }

    private fun getTokenProvider(): TokenProvider? {
        return Provider.tokenProvider.get()
    }

    private fun closeViewIfNotLoggedIn() {
        val tokenProvider = getTokenProvider()
        // Closes only when a token provider exists and has no token; with no provider the view
        // stays.
        if (tokenProvider != null && !tokenProvider.hasToken) {
            try {
                CompatUtils.getCompatFragmentManager(this)?.popBackStack()
            } catch (t: Throwable) {
                Log.warn(t)
            }
        }
    }

    companion object {
        private const val KEY_PLAYLIST_GUID: String = "playlistguid"
        private const val KEY_NEW_TRACK_GUID: String = "newtrackguid"

        /**
         * Opens a stored playlist; with newTrack it goes straight into edit mode with that track
         * appended.
         */
        fun create(playlist: PlaylistResponse, newTrack: Guid? = null): PlaylistFragment {
            return PlaylistFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_PLAYLIST_GUID, playlist.guid)
                    newTrack?.let { putParcelable(KEY_NEW_TRACK_GUID, newTrack) }
                }
            }
        }

        /**
         * Opens a new, unsaved playlist holding this one track, already in edit mode.
         */
        fun create(track: Guid): PlaylistFragment {
            return PlaylistFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_NEW_TRACK_GUID, track)
                }
            }
        }
    }
}
