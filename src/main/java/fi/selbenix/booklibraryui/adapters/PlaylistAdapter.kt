/*
 * Binds a playlist's detail screen to a RecyclerView: one header row with cover, editable title
 * and action buttons, followed by track rows. PlaylistViewModel supplies the item list and a State
 * that is either Editing or None. Each bind reads that state to choose which controls are shown
 * and which click or touch handlers are attached. User actions leave only through the Listener,
 * including title edits, which arrive because the adapter registers itself as the header's
 * TextWatcher while editing. After changing viewModel or its state, the owner must trigger a
 * rebind for rows to reflect it.
 */
package fi.selbenix.booklibraryui.adapters

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.binding.DrawableProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailMusicItemBinding
import fi.selbenix.booklibraryui.fragments.addTitleTextWatcher
import fi.selbenix.booklibraryui.fragments.inflateTitleAuthorView
import fi.selbenix.booklibraryui.fragments.removeTitleTextWatcher
import fi.selbenix.booklibraryui.fragments.setTitleAuthorStrings
import fi.selbenix.booklibraryui.fragments.setTitleEditable
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.viewmodel.DownloadState
import fi.selbenix.booklibraryui.viewmodel.PlaylistViewModel
import fi.selbenix.booklibraryui.viewmodel.PlaylistViewModel.State
import fi.selbenix.booklibraryui.viewmodel.PlaylistViewModel.State.Editing
import fi.selbenix.booklibraryui.viewmodel.PlaylistViewModelItem
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.extensions.setTintColorFromInt

/**
 * The adapter doubles as the header title's TextWatcher, so one instance is attached or detached
 * instead of a new watcher per bind. The listener is nullable, and every callback is skipped while
 * it is null.
 */
internal class PlaylistAdapter(
    private val inflater: LayoutInflater,
    var listener: Listener?,
) : RecyclerView.Adapter<PlaylistViewHolder>(), TextWatcher {

    /**
     * Item callbacks carry the bound item. onDidStartDrag passes the touched holder itself, and
     * the playlist-wide actions take no arguments.
     */
    interface Listener {
        fun onDidClickListenButton(item: PlaylistViewModelItem)
        fun onDidClickItem(item: PlaylistViewModelItem)
        fun onDidDeleteItem(item: PlaylistViewModelItem)
        fun onDidClickCover(item: PlaylistViewModelItem)
        fun onDidStartDrag(holder: PlaylistViewHolder)
        fun onDidEditTitle(text: String)
        fun onDidClickDownloadPlaylist()
        fun onDidClickDeletePlaylist()
    }

    /**
     * Assigning this does not notify the RecyclerView. While it is null the list reports zero
     * items and binding is skipped.
     */
    var viewModel: PlaylistViewModel? = null

    /**
     * Looked up on every bind rather than cached. It may be null, in which case onBindViewHolder
     * binds nothing.
     */
    private fun getCoverImageLoading() = Provider.coverImageLoading.get()

    /**
     * Target pixel sizes for the header cover and the track thumbnails, read once from the
     * inflater's context resources when the adapter is built.
     */
    private val bigCoverWidth =
        inflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_detail_cover_width)
    private val smallCoverSize =
        inflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_music_cover_size)

    override fun getItemCount() = viewModel?.items?.size ?: 0
    /**
     * The view type is the ordinal of the item's Type, and onCreateViewHolder turns it back into a
     * Type through values(), so both sides agree however the enum is ordered.
     */
    override fun getItemViewType(position: Int) = viewModel?.items?.get(position)?.type?.ordinal ?: -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
        return when (PlaylistViewModelItem.Type.values()[viewType]) {
            // Title and author views are added by inflateTitleAuthorView when the holder is
            // created, not on each bind.
            PlaylistViewModelItem.Type.HEADER -> PlaylistViewHolder.Header(
                BooklibraryuiDetailCoverHeaderBinding.inflate(
                    inflater,
                    parent,
                    false,
                ).apply { inflater.inflateTitleAuthorView(this) }
            )

            PlaylistViewModelItem.Type.TRACK -> PlaylistViewHolder.Track(
                BooklibraryuiDetailMusicItemBinding.inflate(inflater, parent, false)
                    .apply {
                        // Track rows get trackItemPadding on the left and right and no vertical
                        // padding.
                        root.setPadding(
                            /* left = */trackItemPadding,
                            /* top = */
                            0,
                            /* right = */
                            trackItemPadding,
                            /* bottom = */
                            0,
                        )
                    }
            )
        }
    }

    /**
     * Lint is suppressed because the drag handle's touch listener consumes events without calling
     * performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        // If either the view model or the cover loader is missing, the holder keeps whatever its
        // previous bind set.
        val viewModel = viewModel ?: return
        val coverImageLoading = getCoverImageLoading() ?: return
        val item = viewModel.items[position]
        when (item) {
            is PlaylistViewModelItem.Header -> {
                // The cast relies on onCreateViewHolder having built a Header holder for this
                // position's view type.
                holder as PlaylistViewHolder.Header
                // The computed size is written to the cover's layout params before loading, so the
                // view is laid out at the same width and height the image is requested at.
                val coverSize = CoverImageLoading.coverDimensions(
                    targetWidth = bigCoverWidth,
                    originalWidth = item.coverInfo.width,
                    originalHeight = item.coverInfo.height,
                )
                holder.binding.bookDetailsCover.layoutParams.width = coverSize.width
                holder.binding.bookDetailsCover.layoutParams.height = coverSize.height
                coverImageLoading.loadCover(
                    url = item.coverInfo.url,
                    view = holder.binding.bookDetailsCover,
                    width = coverSize.width,
                    height = coverSize.height,
                    fallback = item.coverInfo.fallbackDrawable,
                )
                holder.binding.apply {
                    setTitleAuthorStrings(
                        item.title.ifNotNullOrBlank(),
                        null,
                        root.context.getString(R.string.booklibraryui_new_playlist)
                    )
                    // Title editability and the text watcher follow the state: Editing
                    // re-registers the adapter, and None detaches it.
                    setTitleEditable(viewModel.state is Editing)
                    when (viewModel.state) {
                        is Editing -> {
                            // Removing first keeps a rebound header from holding the adapter
                            // twice, which would report every edit twice through onDidEditTitle.
                            removeTitleTextWatcher(this@PlaylistAdapter)
                            addTitleTextWatcher(this@PlaylistAdapter)
                        }

                        is State.None -> removeTitleTextWatcher(this@PlaylistAdapter)
                    }

                    // Listen and download buttons appear only when the playlist has content. In
                    // Editing they stay visible but get a null click listener, so taps do nothing.
                    if (item.playlistHasContent) {
                        bookDetailsListenButton.visibility = View.VISIBLE
                        bookDetailsListenButton.setOnClickListener(
                            when (viewModel.state) {
                                is Editing -> null
                                is State.None -> View.OnClickListener {
                                    listener?.onDidClickListenButton(
                                        item
                                    )
                                }
                            }
                        )

                        booklibraryuiDetailSecondaryDownloadButton.visibility = View.VISIBLE
                        booklibraryuiDetailSecondaryDownloadButton.setOnClickListener(
                            when (viewModel.state) {
                                is Editing -> null
                                is State.None -> {
                                    // A finished download has no click action. While NotDownloaded
                                    // or Downloading, a tap goes to onDidClickDownloadPlaylist,
                                    // which in the Downloading case sits under the cancel label.
                                    if (item.downloadState is DownloadState.Downloaded) {
                                        null
                                    } else {
                                        View.OnClickListener {
                                            listener?.onDidClickDownloadPlaylist()
                                        }
                                    }
                                }
                            }
                        )
                    } else {
                        bookDetailsListenButton.visibility = View.GONE
                        booklibraryuiDetailSecondaryDownloadButton.visibility = View.GONE
                    }

                    // The three download states map to distinct selected/activated pairs on the
                    // button: NotDownloaded false/false, Downloading false/true, Downloaded
                    // true/false. This lets state-dependent drawables tell them apart.
                    when (item.downloadState) {
                        is DownloadState.NotDownloaded -> {
                            booklibraryuiDetailSecondaryProgress.visibility = View.INVISIBLE
                            booklibraryuiDetailSecondaryDownloadButton.isSelected = false
                            booklibraryuiDetailSecondaryDownloadButton.isActivated = false
                            booklibraryuiDetailSecondaryDownloadButtonLabel.text = root
                                .context.getString(R.string.booklibraryui_detail_secondary_download_unselected)
                        }

                        is DownloadState.Downloading -> {
                            booklibraryuiDetailSecondaryProgress.visibility = View.VISIBLE
                            // For example, Downloading with progress 40 shows the bar at 40 with
                            // the cancel label. The other states keep the bar INVISIBLE, which
                            // still holds its space.
                            booklibraryuiDetailSecondaryProgress.progress =
                                (item.downloadState as DownloadState.Downloading).progress
                            booklibraryuiDetailSecondaryDownloadButton.isSelected = false
                            booklibraryuiDetailSecondaryDownloadButton.isActivated = true
                            booklibraryuiDetailSecondaryDownloadButtonLabel.text = root
                                .context.getString(R.string.booklibraryui_detail_secondary_cancel_download)
                        }

                        is DownloadState.Downloaded -> {
                            booklibraryuiDetailSecondaryProgress.visibility = View.INVISIBLE
                            booklibraryuiDetailSecondaryDownloadButton.isSelected = true
                            booklibraryuiDetailSecondaryDownloadButton.isActivated = false
                            booklibraryuiDetailSecondaryDownloadButtonLabel.text = root
                                .context.getString(R.string.booklibraryui_detail_secondary_download_selected)
                        }
                    }

                    // All three secondary button backgrounds are reassigned from DrawableProvider
                    // on every bind.
                    booklibraryuiDetailSecondaryReadingListButtonBackground.background =
                        DrawableProvider.detailSecondaryButtonBackground
                    booklibraryuiDetailSecondaryDownloadButtonBackground.background =
                        DrawableProvider.detailSecondaryButtonBackground
                    booklibraryuiDetailSecondaryRateButtonBackground.background =
                        DrawableProvider.detailSecondaryButtonBackground

                    // The reading-list slot serves as the delete-playlist button. Its image is
                    // forced selected with duplicated parent state turned off, so it keeps that
                    // look while the background below is set unselected.
                    booklibraryuiDetailSecondaryReadingListButtonImage.let { imageView ->
                        imageView.isDuplicateParentStateEnabled = false
                        imageView.isSelected = true
                        imageView.setTintColorFromInt(
                            ColorProvider.secondaryButtonTintUnselectedColor
                        )
                    }

                    booklibraryuiDetailSecondaryReadingListButtonBackground.isSelected =
                        false

                    booklibraryuiDetailSecondaryReadingListButtonLabel.text = root.context
                        .getString(R.string.booklibraryui_detail_secondary_reading_list_selected)
                    // Attached in both states and whether or not the playlist has content, unlike
                    // the listen and download buttons.
                    booklibraryuiDetailSecondaryReadingListButton.setOnClickListener {
                        listener?.onDidClickDeletePlaylist()
                    }
                }
            }

            is PlaylistViewModelItem.Track -> {
                // As with the header, this cast depends on the view type chosen for this position.
                holder as PlaylistViewHolder.Track
                holder.binding.apply {
                    booklibraryuiDetailMusicItemTitle.text = item.title
                    booklibraryuiDetailMusicItemArtist.text = item.artist
                    // Only the track with index 0 shows a top divider; index 1 and later hide it.
                    booklibraryuiDetailMusicItemTopDivider.visibility =
                        if (item.index == 0) View.VISIBLE else View.GONE
                    // Thumbnails use the smaller target size, and unlike the header, the cover's
                    // layout params are left unchanged here.
                    val coverSize = CoverImageLoading.coverDimensions(
                        targetWidth = smallCoverSize,
                        originalWidth = item.coverInfo.width,
                        originalHeight = item.coverInfo.height,
                    )
                    coverImageLoading.loadCover(
                        url = item.coverInfo.url,
                        view = booklibraryuiDetailMusicItemCover,
                        width = coverSize.width,
                        height = coverSize.height,
                        fallback = item.coverInfo.fallbackDrawable,
                    )
                    // Any state other than None shows the drag handle and remove button. The caret
                    // then becomes INVISIBLE rather than GONE, so its space is kept.
                    if (viewModel.state is State.None) {
                        booklibraryuiDetailMusicItemDragHandle.visibility = View.GONE
                        booklibraryuiDetailMusicItemRemove.visibility = View.GONE
                        booklibraryuiDetailMusicItemCaret.visibility = View.VISIBLE
                    } else {
                        booklibraryuiDetailMusicItemDragHandle.visibility = View.VISIBLE
                        booklibraryuiDetailMusicItemRemove.visibility = View.VISIBLE
                        booklibraryuiDetailMusicItemCaret.visibility = View.INVISIBLE
                    }
                    // Editing hides both play indicators. Otherwise isPlaying picks exactly one of
                    // play or playing.
                    if (viewModel.state is Editing) {
                        booklibraryuiDetailMusicItemPlay.visibility = View.GONE
                        booklibraryuiDetailMusicItemPlaying.visibility = View.GONE
                    } else {
                        if (item.isPlaying) {
                            booklibraryuiDetailMusicItemPlay.visibility = View.GONE
                            booklibraryuiDetailMusicItemPlaying.visibility = View.VISIBLE
                        } else {
                            booklibraryuiDetailMusicItemPlay.visibility = View.VISIBLE
                            booklibraryuiDetailMusicItemPlaying.visibility = View.GONE
                        }
                    }
                    // Every listener is set or cleared explicitly in both branches because holders
                    // are reused. Without this, a holder last bound in the other state would keep
                    // that state's handlers.
                    when (viewModel.state) {
                        is Editing -> {
                            // Returns true for every event, consuming it, and reports a drag only
                            // on ACTION_DOWN, so dragging starts as soon as the handle is touched.
                            booklibraryuiDetailMusicItemDragHandle.setOnTouchListener { _, event ->
                                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                                    listener?.onDidStartDrag(holder)
                                }
                                true
                            }
                            // While editing, row and cover taps do nothing, leaving only the
                            // remove button and drag handle active.
                            root.setOnClickListener(null)
                            booklibraryuiDetailMusicItemRemove.setOnClickListener {
                                listener?.onDidDeleteItem(item)
                            }
                            booklibraryuiDetailMusicItemCoverContainer.setOnClickListener(null)
                        }

                        is State.None -> {
                            booklibraryuiDetailMusicItemDragHandle.setOnTouchListener(null)
                            root.setOnClickListener {
                                listener?.onDidClickItem(item)
                            }
                            booklibraryuiDetailMusicItemRemove.setOnClickListener(null)
                            booklibraryuiDetailMusicItemCoverContainer.setOnClickListener {
                                listener?.onDidClickCover(item)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only afterTextChanged reports anything; these two callbacks do nothing.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
    /**
     * The full current title is sent on every change, and a null Editable is reported as an empty
     * string.
     */
    override fun afterTextChanged(s: Editable?) {
        listener?.onDidEditTitle(s?.toString() ?: "")
    }

    /**
     * Declared last but initialised with the other fields in the constructor, so it is set before
     * RecyclerView first calls onCreateViewHolder, which reads it.
     */
    private val trackItemPadding =
        inflater.context.resources.getDimensionPixelSize(R.dimen.audiobooksSmallPadding)
}
