/*
 * Binds a podcast view model's items to a RecyclerView as one header row with cover, title and
 * description, plus episode rows. Row type travels as the ordinal of PodcastViewModelItem.Type,
 * which getItemViewType produces and onCreateViewHolder indexes back into Type.entries. Binding
 * reads the mutable viewModel field and the Provider-supplied cover loader, and skips the row when
 * either is null. Episode row and cover clicks are pushed into a PublishSubject exposed as
 * listener, so only subscribers present at click time receive them.
 */
package fi.selbenix.booklibraryui.adapters

import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailMusicItemBinding
import fi.selbenix.booklibraryui.fragments.inflateTitleAuthorView
import fi.selbenix.booklibraryui.fragments.removeTopMarginFromTopContainer
import fi.selbenix.booklibraryui.fragments.setTitleAuthorStrings
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.viewmodel.PodcastViewModel
import fi.selbenix.booklibraryui.viewmodel.PodcastViewModelItem
import fi.selbenix.common.IntSize
import fi.selbenix.common.extensions.ifNotNullOrBlank
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

internal class PodcastAdapter(private val inflater: LayoutInflater) : RecyclerView.Adapter<PodcastViewHolder>() {
    /**
     * Assigning this does not refresh the list by itself; item count, view types and binding all
     * read it when RecyclerView asks.
     */
    var viewModel: PodcastViewModel? = null

    private val bigCoverWidth: Int = inflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_detail_cover_width)
    private val smallCoverSize: Int = inflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_music_cover_size)
    private val trackItemPadding: Int = inflater.context.resources.getDimensionPixelSize(R.dimen.audiobooksSmallPadding)

    /**
     * Resolved from Provider on every access, so it can be null until a loader is registered.
     */
    private val coverImageLoading: CoverImageLoading? get() =
        Provider.coverImageLoading.get()

    /**
     * Null when no controller or UI configuration is available, in which case the header cover
     * falls back to a square.
     */
    private val defaultCoverSize: IntSize? get() =
        Provider.bookLibraryController.get()?.uiConfiguration?.defaultCoverSize

    private val listenerSubject = PublishSubject.create<PodcastListEvent>()
    val listener: Observable<PodcastListEvent> = listenerSubject

    /**
     * Read on each bind; falls back to false when resources cannot be reached.
     */
    private val showEpisodePlayIcon: Boolean get() =
        inflater.context?.resources?.getBoolean(R.bool.booklibraryui_show_podcast_episode_play_icon) ?: false

    override fun onBindViewHolder(holder: PodcastViewHolder, position: Int) {
        // Both early returns leave the recycled row showing whatever it last displayed.
        val viewModel = viewModel ?: return
        val coverImageLoading = coverImageLoading ?: return

        when (val item = viewModel.items[position]) {
            is PodcastViewModelItem.Header -> {
                val headerHolder = holder as PodcastViewHolder.Header

                val defaultCoverSize = defaultCoverSize
                val coverSize = defaultCoverSize?.let {
                    // Keeps the configured aspect ratio at the fixed header width, e.g.
                    // bigCoverWidth 300 with a 200x300 default gives scale 1.5 and a 300x450
                    // cover.
                    val scale = bigCoverWidth.toFloat() / defaultCoverSize.width.toFloat()
                    IntSize(bigCoverWidth, (defaultCoverSize.height * scale).toInt())
                } ?: IntSize(bigCoverWidth, bigCoverWidth)

                // The view is sized before loading so the layout matches the computed cover
                // dimensions.
                headerHolder.binding.bookDetailsCover.layoutParams.width = coverSize.width
                headerHolder.binding.bookDetailsCover.layoutParams.height = coverSize.height
                // Only the width is passed as a size; the height argument is 0.
                coverImageLoading.loadCover(item.coverUrl,
                                            headerHolder.binding.bookDetailsCover,
                                            coverSize.width,
                                            0,
                                            fallback = R.drawable.audiobooks_missing_cover)

                setTitleAuthorStrings(headerHolder.binding,
                    item.title.ifNotNullOrBlank(),
                    null
                )

                headerHolder.binding.removeTopMarginFromTopContainer()

                headerHolder.binding.booklibraryuiDetailDownloadReviewContainer.visibility = View.GONE

                val descriptionView = headerHolder.binding.booklibraryuiDetailHeaderDescription

                // Rows are recycled, so each branch resets both autoLinkMask and movementMethod
                // that the other branch may have set.
                if (item.hasDescription) {
                    // If both description formats are present, HTML is preferred
                    val htmlDescription = item.htmlDescription
                    val description = item.description
                    if (htmlDescription != null && htmlDescription.isNotBlank()) {
                        // Auto-linking is cleared so the anchors parsed from HTML stay as they
                        // are, and LinkMovementMethod makes those spans respond to taps.
                        descriptionView.autoLinkMask = 0
                        descriptionView.movementMethod = LinkMovementMethod.getInstance()
                        descriptionView.text = Html.fromHtml(item.htmlDescription, 0)
                    } else if (description != null && description.isNotBlank()) {
                        // Plain text instead relies on autoLinkMask to detect web addresses, email
                        // addresses and phone numbers.
                        descriptionView.movementMethod = null
                        descriptionView.autoLinkMask = Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS
                        descriptionView.text = item.description
                    }
                    descriptionView.visibility = View.VISIBLE
                } else {
                    descriptionView.visibility = View.GONE
                }
            }

            is PodcastViewModelItem.Episode -> {
                val episodeHolder = holder as PodcastViewHolder.Episode

                // A completed episode's title is passed into a format string rather than shown
                // bare.
                episodeHolder.binding.booklibraryuiDetailMusicItemTitle.text = if (item.isCompleted) {
                    episodeHolder.binding.root.context.getString(R.string.booklibraryui_podcast_episode_completed, item.title)
                } else {
                    item.title
                }

                episodeHolder.binding.booklibraryuiDetailMusicItemArtist.text = item.description

                // Only the episode with index 0 shows the top divider.
                episodeHolder.binding.booklibraryuiDetailMusicItemTopDivider.visibility = if (item.index == 0) View.VISIBLE else View.GONE

                coverImageLoading.loadCover(item.coverInfo?.url,
                                            episodeHolder.binding.booklibraryuiDetailMusicItemCover,
                                            smallCoverSize,
                                            smallCoverSize,
                                            fallback = R.drawable.audiobooks_missing_cover)

                // PLAYING and PAUSED look the same, showing the playing indicator; the play icon
                // appears only in NONE and only when the boolean resource allows it.
                when (item.playerState) {
                    PodcastViewModelItem.PlayerState.NONE -> {
                        episodeHolder.binding.booklibraryuiDetailMusicItemPlay.visibility = if (showEpisodePlayIcon) View.VISIBLE else View.GONE
                        episodeHolder.binding.booklibraryuiDetailMusicItemPlaying.visibility = View.GONE
                    }
                    PodcastViewModelItem.PlayerState.PLAYING,
                    PodcastViewModelItem.PlayerState.PAUSED -> {
                        episodeHolder.binding.booklibraryuiDetailMusicItemPlay.visibility = View.GONE
                        episodeHolder.binding.booklibraryuiDetailMusicItemPlaying.visibility = View.VISIBLE
                    }
                }

                // Listeners are replaced on every bind, so each lambda captures the item currently
                // shown and a recycled view never reports an earlier item.
                episodeHolder.binding.root.setOnClickListener {
                    listenerSubject.onNext(PodcastListEvent.ItemClicked(item.guid))
                }

                episodeHolder.binding.booklibraryuiDetailMusicItemCoverContainer.setOnClickListener {
                    // Cover clicks carry the episode metadata and start position, while row clicks
                    // carry only the guid.
                    listenerSubject.onNext(PodcastListEvent.ItemCoverClicked(item.episode, item.startPosition))
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastViewHolder =
        when (PodcastViewModelItem.Type.entries[viewType]) {
            PodcastViewModelItem.Type.HEADER -> {
                val binding = BooklibraryuiDetailCoverHeaderBinding.inflate(inflater, parent, false)
                // The title and author view is inflated into the header once here, and later binds
                // fill it through setTitleAuthorStrings.
                inflater.inflateTitleAuthorView(binding)
                PodcastViewHolder.Header(binding)
            }
            PodcastViewModelItem.Type.EPISODE -> {
                val binding = BooklibraryuiDetailMusicItemBinding.inflate(inflater, parent, false)
                // Only horizontal padding is applied; top and bottom are set to zero.
                binding.root.setPadding(trackItemPadding, 0, trackItemPadding, 0)
                PodcastViewHolder.Episode(binding)
            }
        }

    override fun getItemCount(): Int =
        viewModel?.items?.size ?: 0

    override fun getItemViewType(position: Int): Int =
        viewModel?.items?.get(position)?.type?.ordinal ?: -1
}
