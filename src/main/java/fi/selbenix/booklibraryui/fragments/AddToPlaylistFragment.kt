/*
 * Lists the user's playlists so that one track can be appended to a chosen playlist, or opens the
 * playlist screen to make a new playlist holding it. Each updateView call builds a fresh view
 * model from the playlist store, the cover info provider and the local state. That model reaches
 * the adapter only when it differs from the one last shown. Picking an existing playlist sets the
 * state to WAITING, which shows a modal spinner, and the edit's doFinally sets it back to NONE.
 * Store-update and edit subscriptions share one CompositeDisposable, which is cleared when the
 * view is destroyed.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.ModalSpinner
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentAddToPlaylistBinding
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.booklibraryui.playlists.PlaylistEdit
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.viewmodel.AddToPlaylistViewModel
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.CompatUtils
import io.reactivex.disposables.CompositeDisposable

class AddToPlaylistFragment : ActionBarUpdatingFragment(), AddToPlaylistAdapter.Listener {

    private val playlistStore: ProviderSingleWrapper<Optional<PlaylistStore>> = Provider.playlistStore
    private val coverInfoProvider: ProviderSingleWrapper<CoverInfoProvider> = Provider.coverInfoProvider

    private val disposeBag: CompositeDisposable = CompositeDisposable()
    private var listView: RecyclerView? = null
    private var listAdapter: AddToPlaylistAdapter? = null
    private var modalSpinner: ModalSpinner? = null
    /**
     * Passed into every new view model, so a change here can make the next model differ from the
     * current one and reach the adapter.
     */
    private var state: AddToPlaylistViewModel.State = AddToPlaylistViewModel.State.NONE
    private var viewModel: AddToPlaylistViewModel? = null

    companion object {
        const val KEY_ALBUM_GUID: String = "albumguid"
        const val KEY_TRACK_GUID: String = "trackguid"

        fun create(albumGuid: Guid, trackGuid: Guid): AddToPlaylistFragment {
            return AddToPlaylistFragment().also {
                it.arguments = Bundle().also {
                    it.putParcelable(KEY_ALBUM_GUID, albumGuid)
                    it.putParcelable(KEY_TRACK_GUID, trackGuid)
                }
            }
        }
    }

    /**
     * The screen is popped only when a token provider exists and holds no token, so a null
     * provider leaves it open. Any throwable from popBackStack is logged rather than rethrown.
     */
    private fun closeViewIfNotLoggedIn() {
        val tokenProvider = getTokenProvider()
        if (null != tokenProvider && !tokenProvider.hasToken) {
            try {
                CompatUtils.getCompatFragmentManager(this)?.popBackStack()
            } catch (e: Throwable) {
                Log.warn(e)
            }
        }
    }

    private fun getAlbumGuid(): Guid? {
        return arguments?.let {
            // API 33 and later use the typed getParcelable. Older releases use the untyped call
            // with a safe cast, so a value of another type yields null.
            if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable(KEY_ALBUM_GUID, Guid::class.java)
            } else {
                @Suppress("DEPRECATION") it.getParcelable(KEY_ALBUM_GUID) as? Guid
            }
        }
    }

    private fun getTokenProvider(): TokenProvider? {
        return Provider.tokenProvider.get()
    }

    private fun getTrackGuid(): Guid? {
        return arguments?.let {
            if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable(KEY_TRACK_GUID, Guid::class.java)
            } else {
                @Suppress("DEPRECATION") it.getParcelable(KEY_TRACK_GUID) as? Guid
            }
        }
    }

    /**
     * The current spinner is always dismissed first, so at most one is showing. With no context,
     * asking for a visible spinner leaves none.
     */
    private fun setSpinnerVisible(visible: Boolean) {
        modalSpinner?.dismiss()
        modalSpinner = null

        if (visible) {
            context?.let {
                modalSpinner = ModalSpinner(it).also { it.show() }
            }
        }
    }

    private fun updateView() {
        closeViewIfNotLoggedIn()
        val viewModel = viewModel()
        // Returns when the context, cover provider or playlist store is missing, or when the new
        // model equals the current one by equals. In that case the adapter is not refreshed.
        if (viewModel == null || viewModel == this.viewModel) {
            return
        }

        Log.debug { "View model changed, updating view" }

        viewModel.let {
            // The spinner follows the state before the model is stored and handed to the adapter.
            when (it.state) {
                AddToPlaylistViewModel.State.NONE -> setSpinnerVisible(false)
                AddToPlaylistViewModel.State.WAITING -> setSpinnerVisible(true)
            }

            this.viewModel = it
            this.listAdapter?.viewModel = it
            this.listAdapter?.notifyDataSetChanged()
        }
    }

    private fun viewModel(): AddToPlaylistViewModel? {
        return context?.let { context ->
            coverInfoProvider.get()?.let { coverInfoProvider ->
                playlistStore.get()?.value?.let { playlistStore ->
                    val playlists = playlistStore.allPlaylists().sortedBy { it.name.lowercase() }
                    AddToPlaylistViewModel.create(context, playlists, coverInfoProvider, state)
                }
            }
        }
    }

    override val actionBarId: Int? get() {
        return R.id.booklibraryui_navigation_add_to_playlist
    }

    override val actionBarTitle: String? get() {
        return getString(R.string.booklibraryui_add_to_playlist_title)
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        updateView()
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BooklibraryuiFragmentAddToPlaylistBinding.inflate(inflater, parent, false)

        // A new adapter is made for each created view, with this fragment receiving its click
        // callbacks.
        listAdapter = AddToPlaylistAdapter(inflater, this)
        binding.booklibraryuiAddToPlaylistRecyclerView.let {
            it.context
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = listAdapter
            listView = it
        }

        return binding.root
    }

    /**
     * Clearing disposes the store-update subscription and any pending edit. Resetting viewModel to
     * null lets the first updateView after a recreated view push its model into the new adapter.
     */
    override fun onDestroyView() {
        disposeBag.clear()
        viewModel = null
        listView = null
        listAdapter = null

        super.onDestroyView()
    }

    override fun onDidClickItem(item: AddToPlaylistViewModel.Item) {
        // Without a track guid in the arguments, clicks do nothing.
        val trackGuid = getTrackGuid() ?: return
        when (item) {
            is AddToPlaylistViewModel.Item.NewPlaylist -> {
                openFragmentInCurrentBookLibraryTab(PlaylistFragment.create(trackGuid))
            }
            is AddToPlaylistViewModel.Item.ExistingPlaylist -> {
                // Each early return happens before the state changes, so no spinner appears when
                // the store, playlist or context is missing.
                val playlistStore = playlistStore.get()?.value ?: return
                val playlist = playlistStore.playlist(item.guid) ?: return

                val context = context ?: return

                // The state is set to WAITING before the edit starts, so the spinner shows while
                // the request runs.
                state = AddToPlaylistViewModel.State.WAITING
                updateView()

                // The edit keeps the name, description, cover and revision, and adds the track
                // after the existing ones. For example, tracks a, b and new track t give a, b, t.
                val edit = PlaylistEdit.edit(
                    playlist.tracks + trackGuid,
                    playlist.name,
                    playlist.revision,
                    playlist.description,
                    playlist.coverUrl
                )

                // doFinally puts the state back to NONE on success and on error, so the spinner is
                // removed either way. The toasts use the context captured before the request.
                val disposable = playlistStore.editPlaylist(playlist.guid, edit)
                    .doFinally {
                        state = AddToPlaylistViewModel.State.NONE
                        updateView()
                    }.subscribeBy(
                        onError = {
                            Toast.makeText(context, R.string.booklibraryui_playlist_edit_failed, Toast.LENGTH_SHORT).show()
                        },
                        onSuccess = {
                            Toast.makeText(
                                context,
                                getString(R.string.booklibraryui_playlist_edit_successful, playlist.name),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    )
                // Keeping the subscription in disposeBag lets onDestroyView dispose an edit still
                // in flight.
                disposeBag.add(disposable)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The store-update subscription is made only if the store is present at this moment.
        // Otherwise only onBookLibraryUpdated and the edit flow trigger updates.
        playlistStore.get()?.value?.didUpdate?.subscribeBy {
            updateView()
        }?.let {
            disposeBag.add(it)
        }
        // First render, which also shows the playlists already in the store.
        updateView()
    }
}
