/*
 * Binds one book list row: it sizes the cover frame from the cover's width and height and the
 * calculated item width, loads the cover, fills in title and author, and sets the read and listen
 * buttons, selection overlay, click handling, text tint, progress overlay and rating. Resource
 * values such as cover heights and the fill, unified-height and icon flags are read once in the
 * constructor. The Provider wrappers are read on each bind, so a missing cover info or image
 * loader gives an empty cover or skips loading. The adapter assigns unifiedMaxItemHeight, which
 * changes how horizontal portrait covers are scaled and, when the unified height flag is on, the
 * height of the cover positioning container.
 */
package fi.selbenix.booklibraryui

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.binding.adapters.BookListItemBindingOverrideAdapter
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.epub3.Epub3Locator
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.existingLibraryEntries
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.library.isAnyCompleted
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.ratings.RatingViewHelper
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.setTintColorFromInt
import fi.selbenix.common.promise.ProviderSingleWrapper

/**
 * The context is used only to read resources. A null deleteDelegate means there is no delete mode
 * and no long press, and progressOverlayEnabled decides whether a progress overlay exists at all.
 */
internal class BookListItemHelper(
    context: Context,
    private val itemWidthCalculator: BookListItemWidthCalculator,
    private val deleteDelegate: BookListAdapter.DeleteDelegate? = null,
    progressOverlayEnabled: Boolean = false,
    private val selectionListener: (Metadata) -> Unit
) {

    private val coverImageHeightBig =
        context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_height_big)
    private val coverImageHeightSmall =
        context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_height_small)
    private val fillCoverImages =
        context.resources.getBoolean(R.bool.booklibraryui_fill_book_list_cover_images)
    /**
     * The unified container height is only possible in horizontal lists; vertical lists always get
     * false, whatever the resource says.
     */
    private val useUnifiedCoverContainerHeight =
        if (itemWidthCalculator.listType == BookListAdapter.ListType.HORIZONTAL) {
            context.resources.getBoolean(R.bool.booklibraryui_use_horizontal_book_list_unified_cover_container_height)
        } else {
            false
        }
    private val showBookIcons = context.resources.getBoolean(R.bool.booklibraryui_show_book_icons)

    /**
     * When null, horizontal portrait covers get the fixed small height. When set, they scale from
     * the item width instead, and the value becomes the positioning container height if the
     * unified flag is on.
     */
    var unifiedMaxItemHeight: Int? = null

    /** Call form of [unifiedMaxItemHeight] used by BookListAdapter. */
    @JvmName("assignUnifiedMaxItemHeight")
    fun setUnifiedMaxItemHeight(height: Int?) {
        unifiedMaxItemHeight = height
    }
    /**
     * This is the container height used when unifiedMaxItemHeight is null: the big height for
     * vertical lists and the small height otherwise.
     */
    private val defaultMaxCoverImageHeight = if (itemWidthCalculator.listType == BookListAdapter.ListType.VERTICAL) {
        coverImageHeightBig
    } else {
        coverImageHeightSmall
    }

    private val ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>> = Provider.ratingsProvider
    private val readBooksListStore: ProviderSingleWrapper<Optional<ReadBooksListStore>> =
        Provider.readBooksListStore
    private val coverInfoProvider: ProviderSingleWrapper<CoverInfoProvider> = Provider.coverInfoProvider
    /**
     * The loader is fetched on every access; when it is null, updateView skips loading the cover.
     */
    private val coverImageLoading: CoverImageLoading? get() {
        return Provider.coverImageLoading.get()
    }
    private val bookLibrary: ProviderSingleWrapper<BookLibrary> = Provider.bookLibrary
    private val bookProgressOverlay: BookProgressOverlay? =
        if (progressOverlayEnabled) BookProgressOverlay() else null

    /**
     * Fills desiredWidth and keeps the aspect ratio. For example, width 200 and a 300x150 cover
     * give scale 0.667 and height 100.
     */
    private fun setWideCoverParams(desiredWidth: Int, coverInfo: CoverInfo, params: ViewGroup.LayoutParams) {
        val scale = desiredWidth.toFloat() / coverInfo.width
        params.width = desiredWidth
        params.height = (coverInfo.height * scale).toInt()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun updateView(
        binding: BookListItemBindingOverrideAdapter,
        metadata: Metadata,
        positionMarker: PositionMarker? = null,
        audiobookProgress: Position? = null,
        epubProgress: Epub3Locator? = null,
        listItemTextColor: Int? = null
    ) {
        // If the provider has no value or returns no info for this metadata, the empty cover info
        // is used.
        val coverInfo: CoverInfo = coverInfoProvider.get()?.coverInfoForMetadata(metadata) ?: CoverInfo.empty
        val width = itemWidthCalculator.itemWidth

        // update cover frame params
        var imageFrameParams = binding.bookListItemCover.layoutParams
        val containerParams = binding.root.layoutParams
        // The root width is reset to the current item width on every bind, so it follows width
        // changes.
        containerParams.width = width

        // update image params

        // 1. vertical list item layout
        if (itemWidthCalculator.listType == BookListAdapter.ListType.VERTICAL) {
            // Portrait covers either get the fixed big height when filling, or a height scaled by
            // width. For example, item width 150 and a 100x160 cover give scale 1.5 and height
            // 240. In this layout only the frame height is set.
            if (coverInfo.height > coverInfo.width) {
                if (fillCoverImages) {
                    imageFrameParams.height = coverImageHeightBig
                } else {
                    val scale = width.toFloat() / coverInfo.width
                    imageFrameParams.height = (coverInfo.height * scale).toInt()
                }
            } else {
                // Square covers land here too, because the check needs height strictly greater
                // than width.
                setWideCoverParams(width, coverInfo, imageFrameParams)
            }
        }
        // 2.1 horizontal list item layout - vertical image
        else if (coverInfo.height > coverInfo.width) {
            // With a unified height, the cover fills the item width. Otherwise the height is fixed
            // and the width scales: a small height of 200 and a 100x160 cover give scale 1.25 and
            // width 125, unless fill mode uses the full item width.
            if (unifiedMaxItemHeight != null) {
                val scale = width.toFloat() / coverInfo.width
                imageFrameParams.width = width
                imageFrameParams.height = (coverInfo.height * scale).toInt()
            } else {
                val scale = coverImageHeightSmall.toFloat() / coverInfo.height
                imageFrameParams.width = if (fillCoverImages) width else (coverInfo.width * scale).toInt()
                imageFrameParams.height = coverImageHeightSmall
            }
        }
        // 2.2 horizontal list item layout - wide image
        else {
            // Wide and square covers in horizontal lists fill the item width and take their height
            // from the aspect ratio.
            setWideCoverParams(width, coverInfo, imageFrameParams)
        }

        // load the actual image; vertical lists load it with the item width
        coverImageLoading?.loadCover(
            coverInfo.url,
            binding.bookListItemCover,
            if (itemWidthCalculator.listType == BookListAdapter.ListType.VERTICAL) width else imageFrameParams.width,
            imageFrameParams.height,
            fallback = coverInfo.fallbackDrawable
        )

        // Set book data
        binding.bookListItemTitle.text = metadata.title
        // Podcast episodes show their series title where other items show the author or artist.
        binding.bookListItemAuthor.text = if (metadata is PodcastEpisode) {
            metadata.seriesTitle
        } else {
            metadata.authorOrArtist
        }

        // showBookIcons is passed as the text flag; when it is false, all four read and listen
        // buttons are hidden.
        setBookListItemButtonStates(
            metadata,
            existingLibraryEntries(bookLibrary.get(), metadata),
            binding.root,
            showBookIcons
        )

        // handle selection
        binding.booklibraryuiBookListItemCoverSelectedOverlay.visibility =
            if (deleteDelegate?.isItemSelected(metadata.guid) == true) View.VISIBLE else View.GONE

        // set listeners
        binding.root.setOnClickListener {
            // With a delegate in delete mode, a click toggles selection by guid; in every other
            // case it goes to selectionListener.
            deleteDelegate?.let {
                if (it.isInDeleteMode()) {
                    it.onDidSelectItem(metadata.guid)
                } else {
                    selectionListener(metadata)
                }
            } ?: run {
                selectionListener(metadata)
            }
        }

        if (deleteDelegate != null) {
            // Returning true consumes the long press, so no click follows it.
            binding.root.setOnLongClickListener {
                deleteDelegate.onDidLongPressItem(metadata.guid)
                true
            }
        }

        if (useUnifiedCoverContainerHeight) {
            val layoutParams = binding.booklibraryuiBookListItemCoverPositioningContainer.layoutParams
            // Falls back to the default height while the adapter has not assigned a unified
            // height.
            layoutParams.height = unifiedMaxItemHeight ?: defaultMaxCoverImageHeight
        }

        // A null color leaves the current tint and text colors as they are.
        if (listItemTextColor != null) {
            binding.bookListReadButton.setTintColorFromInt(listItemTextColor)
            binding.bookListReadDiskButton.setTintColorFromInt(listItemTextColor)
            binding.bookListListenButton.setTintColorFromInt(listItemTextColor)
            binding.bookListListenDiskButton.setTintColorFromInt(listItemTextColor)
            binding.bookListItemTitle.setTextColor(listItemTextColor)
            binding.bookListItemAuthor.setTextColor(listItemTextColor)
        }

        // Completion counts if any of the metadata's guids is in the read books list; the whole
        // step runs only when the overlay was enabled.
        bookProgressOverlay?.update(
            binding.booklibraryuiProgressOverlay.root,
            binding.booklibraryuiProgressOverlay.booklibraryuiProgressOverlayText,
            positionMarker,
            audiobookProgress,
            epubProgress,
            isAnyCompleted(readBooksListStore.get()?.value, metadata.guids()),
            metadata.isMusic
        )

        // The helper gets the provider wrapper itself, not a resolved provider.
        RatingViewHelper.setImagesAndResourcesIfNeeded(
            ratingsProvider = ratingsProvider,
            metadata = metadata,
            type = RatingViewHelper.Type.LIST_ITEM,
            container = binding.booklibraryuiBookListItemRatingContainer,
            label = binding.booklibraryuiBookListItemRatingLabel,
            icon = binding.booklibraryuiBookListItemRatingIcon
        )
    }
}
