/*
 * Renders a CompositionViewModel as a RecyclerView list. Each item's Type ordinal is its view
 * type. Header, link and inline-book items get their own holders, and bindMember binds every other
 * type into one shared member layout. Setting viewModel rebinds the whole list. Clicks go out
 * through Listener, except external links, which start a view intent directly. Member views are
 * recycled across types, so bindMember resets every visibility, adapter, colour and click handler
 * on each bind instead of relying on layout defaults.
 */
package fi.selbenix.booklibraryui.adapters

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BindingOverrideAdapterFactoryImpl
import fi.selbenix.booklibraryui.BookListItemHelper
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.FeaturedHeaderViewUpdater
import fi.selbenix.booklibraryui.LinkListItemHelper
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.binding.adapters.BookListItemBindingOverrideAdapter
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCompositionListItemBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFeaturedLogoHeaderBinding
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModel
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModel.Item.Type
import fi.selbenix.common.Guid

/**
 * Shows the items of a composition: the logo header, horizontal book lists, link rows, titles,
 * inline book cells, featured books and banners, podcast lists and external links.
 */
public class CompositionListAdapter(
    private val inflater: LayoutInflater,
    private val listener: Listener,
    private val itemWidthCalculator: BookListItemWidthCalculator,
    private val viewConfiguration: CompositionViewConfiguration?,
    private val featuredHeaderViewUpdater: FeaturedHeaderViewUpdater?,
) : RecyclerView.Adapter<CompositionListAdapter.ViewHolder>() {

    /**
     * Receives selections from inline book cells, nested horizontal book lists, link rows and
     * member rows.
     */
    public interface Listener {
        public fun onBookSelected(metadata: Metadata)
        public fun onBookListSelected(bookListName: String, title: String)
        public fun onPodcastSelected(title: String, guids: List<Guid>?, podguid: Guid?)
    }

    /** Colours of podcast lists, alternating row by row when [alternateFirst] decides the first. */
    public data class CompositionViewConfiguration(
        val mainTextColor: Int,
        val mainBackgroundColor: Int,
        val alternateTextColor: Int,
        val alternateBackgroundColor: Int,
        val alternateFirst: Boolean,
    )

    /**
     * One holder per layout. Member serves every type that has no dedicated layout, so the when in
     * onBindViewHolder covers all four.
     */
    public sealed class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        public class Header(public val binding: BooklibraryuiFeaturedLogoHeaderBinding) : ViewHolder(binding.root)
        public class Link(public val binding: BooklibraryuiCategoryListItemBinding) : ViewHolder(binding.root)
        public class Book(public val binding: BookListItemBindingOverrideAdapter) : ViewHolder(binding.root)
        public class Member(public val binding: BooklibraryuiCompositionListItemBinding) : ViewHolder(binding.root)
    }

    /**
     * Any assignment, even of the same object, calls notifyDataSetChanged, so every visible row is
     * rebound. Null empties the list.
     */
    public var viewModel: CompositionViewModel? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Text colours of the member layout as inflated. They are taken from the first member holder
     * before any item colour is applied, so later binds can restore them on recycled views.
     */
    private var defaultTitleColors: ColorStateList? = null
    private var defaultDescriptionColors: ColorStateList? = null

    /**
     * The icon provider is read once, when the adapter is built.
     */
    private val linkListItemHelper = LinkListItemHelper(inflater.context, Provider.categoryListIconProvider.get())
    /**
     * Inline book cells report a tap straight to listener.onBookSelected.
     */
    private val bookListItemHelper = BookListItemHelper(inflater.context, itemWidthCalculator) {
        listener.onBookSelected(it)
    }

    override fun getItemCount(): Int = viewModel?.items?.size ?: 0

    /**
     * The enum ordinal round-trips through onCreateViewHolder via Type.entries. -1 only comes back
     * when there is no view model or item list, and then getItemCount is zero.
     */
    override fun getItemViewType(position: Int): Int = viewModel?.items?.get(position)?.type?.ordinal ?: -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        when (Type.entries[viewType]) {
            Type.HEADER -> ViewHolder.Header(BooklibraryuiFeaturedLogoHeaderBinding.inflate(inflater, parent, false))
            Type.LINK -> ViewHolder.Link(BooklibraryuiCategoryListItemBinding.inflate(inflater, parent, false))
            // The host's binding factory wins. Without one, the bundled factory built with null is
            // used.
            Type.INLINE_BOOK -> ViewHolder.Book(
                (Provider.bindingOverrideAdapterFactory.get() ?: BindingOverrideAdapterFactoryImpl(null))
                    .bookListItemBinding(inflater, parent)
            )
            else -> ViewHolder.Member(BooklibraryuiCompositionListItemBinding.inflate(inflater, parent, false)).also {
                // Each member holder gets its own horizontal layout manager once, and bindMember
                // only swaps the adapter.
                it.binding.compositionListItemBookList.layoutManager =
                    LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
                if (defaultTitleColors == null) defaultTitleColors = it.binding.compositionListItemTitle.textColors
                if (defaultDescriptionColors == null) defaultDescriptionColors = it.binding.compositionListItemDescriptionText.textColors
            }
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Without a view model or item list, the holder is left unbound.
        val item = viewModel?.items?.get(position) ?: return
        when (holder) {
            is ViewHolder.Header -> featuredHeaderViewUpdater?.updateView(holder.binding.root)
            is ViewHolder.Link -> {
                // An inlineListPosition of 0 marks the first link of a run.
                val first = item.inlineListPosition == 0
                val next = viewModel?.items?.getOrNull(position + 1)
                // The helper is also told whether the following item is a link. The title falls
                // back to bookListTitle, then to an empty string. A tap only reaches the listener
                // when bookListTitle is set.
                linkListItemHelper.updateView(
                    inflater.context, holder.binding, first, false, next?.type == Type.LINK, false,
                    item.title ?: item.bookListTitle ?: "", item.linkIcon,
                ) { title -> item.bookListTitle?.let { listener.onBookListSelected(it, title) } }
            }
            is ViewHolder.Book -> item.book?.let { bookListItemHelper.updateView(holder.binding, it) }
            is ViewHolder.Member -> bindMember(holder.binding, item, position)
        }
    }

    /**
     * Binds every Type without a dedicated holder into the shared member layout. Each section sets
     * or clears its own views, so a recycled holder shows nothing of the previous item.
     */
    private fun bindMember(binding: BooklibraryuiCompositionListItemBinding, item: CompositionViewModel.Item, position: Int) {
        val context = binding.root.context
        val type = item.type
        // LIST and PODCAST show the horizontal list, and FEATURE_BOOK and FEATURE show the
        // featured cover block. All other types show neither.
        val showsList = type == Type.LIST || type == Type.PODCAST
        val feature = type == Type.FEATURE_BOOK || type == Type.FEATURE

        // The small title appears only above a list whose item has both titles. With one title it
        // stays hidden.
        binding.compositionListItemTitleSmall.visibility = if (item.hasBothTitles && showsList) View.VISIBLE else View.GONE
        binding.compositionListItemTitleSmall.text = item.title
        // Title precedence depends on type. EXTERNAL_LINK prefers linkText, LIST prefers
        // bookListTitle, and all others prefer title, each falling back to the other field. A
        // blank result hides the title.
        binding.compositionListItemTitle.text = when (type) {
            Type.EXTERNAL_LINK -> item.linkText ?: item.title
            Type.LIST -> item.bookListTitle ?: item.title
            else -> item.title ?: item.bookListTitle
        }
        binding.compositionListItemTitle.visibility =
            if (binding.compositionListItemTitle.text.isNullOrBlank()) View.GONE else View.VISIBLE

        // Horizontal book or podcast list
        binding.compositionListItemBookListTitleContainer.visibility = View.GONE
        binding.compositionListItemBookList.visibility = if (showsList) View.VISIBLE else View.GONE
        if (showsList) {
            // A new width calculator and BookListAdapter are built on every bind, sized against
            // this holder's own list view.
            val calculator = BookListItemWidthCalculator(binding.compositionListItemBookList, BookListAdapter.ListType.HORIZONTAL)
            binding.compositionListItemBookList.adapter = BookListAdapter(
                layoutInflater = inflater,
                itemWidthCalculator = calculator,
                selectionListener = { listener.onBookSelected(it) },
            ).apply { setBooks(item.bookList) }
        } else {
            // Dropping the adapter stops a recycled holder from keeping an earlier item's books.
            binding.compositionListItemBookList.adapter = null
        }

        // Featured book or banner
        binding.compositionListItemTopContainer.visibility = if (feature) View.VISIBLE else View.GONE
        // The description shows only for featured items and prefers the item's description over
        // its book's. Blank text hides the container.
        binding.compositionListItemDescriptionContainer.visibility =
            if (feature && !(item.description ?: item.book?.description).isNullOrBlank()) View.VISIBLE else View.GONE
        binding.compositionListItemDescriptionText.text = item.description ?: item.book?.description
        binding.booklibraryuiCompositionListItemBookTitle.text = item.book?.title
        binding.booklibraryuiCompositionListItemBookAuthor.text = item.book?.authorOrArtist
        binding.compositionListItemExtraInfo.visibility = View.GONE
        if (feature) {
            val url = item.imageUrl ?: item.book?.coverUrl
            val width = itemWidthCalculator.itemWidth
            // Cover height is width * 3 / 2 in integer math, so 200 gives 300 and 101 gives 151.
            // Nothing loads when no cover loader is registered.
            Provider.coverImageLoading.get()?.loadCover(url, binding.compositionListItemCover, width, width * 3 / 2)
        }

        val textColor = item.textColor(context)
        val color = item.color(context)
        // Podcast colours apply only to PODCAST items, and only when a configuration was given.
        val podcastColors = viewConfiguration?.takeIf { type == Type.PODCAST }
        // alternate is true when the row's parity matches alternateFirst. With alternateFirst
        // true, position 0 uses the alternate colours and position 1 the main ones. With false, it
        // is the reverse.
        val alternate = podcastColors != null && (position % 2 == 0) == podcastColors.alternateFirst
        // The item's own colour beats podcast colours. With neither, 0 gives a transparent
        // background, which clears a colour left by a recycled row.
        val background = when {
            color != null -> color
            podcastColors == null -> null
            alternate -> podcastColors.alternateBackgroundColor
            else -> podcastColors.mainBackgroundColor
        }
        binding.compositionListItemContainer.setBackgroundColor(background ?: 0)
        // Text colour follows the same precedence. With neither, the captured layout defaults are
        // restored.
        val foreground = textColor ?: podcastColors?.let { if (alternate) it.alternateTextColor else it.mainTextColor }
        if (foreground != null) {
            binding.compositionListItemTitle.setTextColor(foreground)
            binding.compositionListItemDescriptionText.setTextColor(foreground)
        } else {
            defaultTitleColors?.let { binding.compositionListItemTitle.setTextColor(it) }
            defaultDescriptionColors?.let { binding.compositionListItemDescriptionText.setTextColor(it) }
        }

        // FEATURE_BOOK needs a book and EXTERNAL_LINK a URL, while PODCAST is always clickable.
        // Types not listed get no handler.
        val onClick: (() -> Unit)? = when (type) {
            Type.FEATURE_BOOK -> item.book?.let { book -> { listener.onBookSelected(book) } }
            // Passes the title or an empty string, the guids of the item's book list, and
            // podcastId.
            Type.PODCAST -> { { listener.onPodcastSelected(item.title ?: "", item.bookList?.map { it.guid }, item.podcastId) } }
            // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
            // activity.
            Type.EXTERNAL_LINK -> item.linkUrl?.let { url ->
                { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            // Only a member's book list opens: a recommendation group's item has its group title there.
            Type.FEATURE, Type.LIST -> item.bookListTitle?.takeIf { name ->
                item.style == null && viewModel?.composition?.members.orEmpty().any { it.bookListName == name }
            }?.let { name ->
                { listener.onBookListSelected(name, item.title ?: name) }
            }
            else -> null
        }
        // A null handler clears a listener left by a recycled row.
        binding.compositionListItemContainer.setOnClickListener(onClick?.let { click -> View.OnClickListener { click() } })
        // This is set after the listener because View.setOnClickListener makes the view clickable
        // even when given null.
        binding.compositionListItemContainer.isClickable = onClick != null
    }
}
