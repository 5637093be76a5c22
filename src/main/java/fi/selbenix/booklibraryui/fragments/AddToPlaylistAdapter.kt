/*
 * RecyclerView adapter listing the view model's add-to-playlist items, with a fixed drawable for
 * the new-playlist entry and a loaded, sized cover for existing playlists. All data is read from
 * the mutable viewModel property at bind time, so the caller sets it and notifies the adapter.
 * Clicks reach the Listener only while the view model's state is NONE.
 */
package fi.selbenix.booklibraryui.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiAddToPlaylistItemBinding
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.viewmodel.AddToPlaylistViewModel

internal class AddToPlaylistAdapter(
    private val inflater: LayoutInflater,
    private val listener: Listener,
) : RecyclerView.Adapter<AddToPlaylistViewHolder>() {

    /**
     * Pixel size passed to coverDimensions as the bounding size for existing playlist covers.
     */
    private val coverSize = inflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_music_cover_size)

    /**
     * While null, getItemCount returns 0 and binds do nothing.
     */
    var viewModel: AddToPlaylistViewModel? = null

    init {
        // Stable ids come from getItemId: 1 for the new-playlist item and the guid's hashCode for
        // existing playlists.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddToPlaylistViewHolder {
        val binding = BooklibraryuiAddToPlaylistItemBinding.inflate(inflater, parent, false)
        return AddToPlaylistViewHolder(binding)
    }

    override fun onBindViewHolder(holder: AddToPlaylistViewHolder, position: Int) {
        val viewModel = viewModel ?: return
        val item = viewModel.items.getOrNull(position) ?: return
        // Without a cover loader the bind returns before setting the image, click listener or
        // title.
        val imageLoading = coverImageLoading ?: return

        when (item) {
            is AddToPlaylistViewModel.Item.NewPlaylist ->
                holder.binding.booklibraryuiAddToPlaylistItemCover.setImageResource(
                    R.drawable.booklibraryui_new_playlist_cover
                )

            is AddToPlaylistViewModel.Item.ExistingPlaylist -> {
                // The target size is derived from coverSize together with the cover's own width
                // and height.
                val targetSize = CoverImageLoading.coverDimensions(
                    coverSize,
                    item.coverInfo.width,
                    item.coverInfo.height
                )
                imageLoading.loadCover(
                    item.coverInfo.url,
                    holder.binding.booklibraryuiAddToPlaylistItemCover,
                    width = targetSize.width,
                    height = targetSize.height,
                    fallback = item.coverInfo.fallbackDrawable,
                )
            }
        }

        // Set on every bind because holders are recycled; in any state other than NONE the
        // listener is removed so the row ignores taps.
        holder.binding.root.setOnClickListener(if (viewModel.state == AddToPlaylistViewModel.State.NONE) {
            View.OnClickListener { listener.onDidClickItem(item) }
        } else {
            null
        })
        holder.binding.booklibraryuiAddToPlaylistItemTitle.text = item.title
    }

    override fun getItemCount(): Int {
        return viewModel?.items?.size ?: 0
    }

    override fun getItemId(position: Int): Long {
        val item = viewModel?.items?.getOrNull(position)
        return when (item) {
            // An out-of-range position or a missing view model yields NO_ID.
            null -> RecyclerView.NO_ID

            is AddToPlaylistViewModel.Item.NewPlaylist -> 1L

            is AddToPlaylistViewModel.Item.ExistingPlaylist -> item.guid.hashCode().toLong()
        }
    }

    /**
     * Looked up through the Provider on each access rather than cached in the adapter.
     */
    private val coverImageLoading: CoverImageLoading?
        get() = Provider.coverImageLoading.get()

    internal interface Listener {
        fun onDidClickItem(item: AddToPlaylistViewModel.Item)
    }
}
