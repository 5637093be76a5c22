/*
 * Turns a CompositionModel into a flat list of display items. fromComposition walks the
 * composition's members in order and appends, for each member, an inline-book run, a link row,
 * recommendation lists or a single member item, after an optional header. It then wraps those
 * items together with the composition description. Each Item works out its Type once, when it is
 * built, from which fields are set, and picks light or dark colors when asked with a Context.
 */
package fi.selbenix.booklibraryui.viewmodel

import android.content.Context
import fi.selbenix.booklibraryui.feed.CompositionDescription
import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.feed.CompositionModel
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.utils.isDarkModeEnabled
import java.net.URL

/**
 * A UI model for a composition.
 *
 * A single composition member might produce multiple [items].
 */
data class CompositionViewModel(val composition: CompositionDescription, val items: List<Item>) {

    /**
     * Every field defaults to null, so each builder sets only what its row needs, and that mix of
     * fields alone decides the type.
     */
    data class Item(
        val title: String? = null,
        val bookListTitle: String? = null,

        val description: String? = null,
        val imageUrl: URL? = null,
        val color: Int? = null,
        val textColor: Int? = null,
        val darkModeColor: Int? = null,
        val darkModeTextColor: Int? = null,

        val bookList: List<Metadata>? = null,

        val book: Metadata? = null,

        val style: CompositionMember.Style? = null,
        val linkIcon: String? = null,

        val inlineListPosition: Int? = null,

        private val isPodcastItemEnabled: Boolean? = null,
        private val isHeader: Boolean? = null,

        // For podcast composition members
        val podcastId: Guid? = null,

        // For external link composition members
        val linkUrl: String? = null,
        val linkText: String? = null
    ) {
        enum class Type {
            FEATURE_BOOK,
            FEATURE,
            PODCAST,
            LIST,
            LINK,
            TITLE,
            INLINE_BOOK,
            HEADER,
            EXTERNAL_LINK
        }

        /**
         * Is false for a null or empty list, so an empty list never counts as all-podcast,
         * although all() alone would return true for it.
         */
        private val allEntriesArePodcasts = bookList != null && bookList.isNotEmpty() && bookList.all { it.isPodcast }

        /**
         * Checks run in order and the first match wins, so a styled item never becomes
         * FEATURE_BOOK even with book set. For example, a recommendation item with only bookList
         * and bookListTitle falls through to LIST, and the header item, which sets only isHeader =
         * true, reaches HEADER.
         */
        val type = when {
            style != null -> when (style) {
                CompositionMember.Style.HORIZONTAL -> Type.LIST
                CompositionMember.Style.LINK -> if (!bookListTitle.isNullOrBlank()) Type.LINK else Type.TITLE
                CompositionMember.Style.INLINE -> if (!title.isNullOrBlank()) Type.TITLE else Type.INLINE_BOOK
            }
            book != null -> Type.FEATURE_BOOK
            // Because && binds tighter than ||, a non-null podcastId gives PODCAST whatever
            // isPodcastItemEnabled holds.
            isPodcastItemEnabled == true && allEntriesArePodcasts || podcastId != null -> Type.PODCAST
            !linkUrl.isNullOrBlank() -> Type.EXTERNAL_LINK
            !description.isNullOrBlank() || imageUrl != null -> Type.FEATURE
            isHeader == true -> Type.HEADER
            else -> Type.LIST
        }

        /**
         * A title "News" with bookListTitle "News" gives false, as does a null or blank value on
         * either side.
         */
        val hasBothTitles = !title.isNullOrBlank() &&
            !bookListTitle.isNullOrBlank() &&
            title != bookListTitle

        /**
         * Returns the dark variant only when dark mode is on and allowDarkMode also agrees. Even
         * then the dark value may be null, and the code does not fall back to color.
         */
        fun color(context: Context): Int? {
            return if (isDarkModeEnabled(context) && allowDarkMode(context)) {
                darkModeColor
            } else {
                color
            }
        }

        /**
         * Follows the same rule as color, applied to the text colors.
         */
        fun textColor(context: Context): Int? {
            return if (isDarkModeEnabled(context) && allowDarkMode(context)) {
                darkModeTextColor
            } else {
                textColor
            }
        }
    }

    companion object {
        /**
         * A null map, or a member with recommendations that has no entry in the map, adds no
         * items.
         */
        fun fromComposition(
            compositionModel: CompositionModel,
            recommendations: Map<CompositionMember, List<RecommendationsWithMetadata>>?,
            showPodcasts: Boolean,
            includeHeader: Boolean,
        ): CompositionViewModel {
            val items = mutableListOf<Item>()

            if (includeHeader) {
                items.add(Item(isHeader = true))
            }

            // Position counter shared by inline books and consecutive link items
            var i = 0
            for (m in compositionModel.composition.members) {
                if (m.style == CompositionMember.Style.INLINE) {
                    // An inline member whose book list is missing is skipped entirely, including
                    // its title row.
                    val books = compositionModel.bookListBooks(m.bookListName) ?: continue
                    items.add(
                        Item(
                        title = m.title,
                        style = m.style
                    ))
                    // Inline books are numbered from 0 within their own member, so three books get
                    // positions 0, 1 and 2.
                    i = 0
                    for (book in books) {
                        items.add(
                            Item(
                                book = book,
                                style = m.style,
                                inlineListPosition = i
                            )
                        )
                        i++
                    }
                } else {
                    // Consecutive link members with list names share the counter, so two in a row
                    // get positions 0 and 1.
                    if (m.style == CompositionMember.Style.LINK && (!m.bookListName.isNullOrBlank())) {
                        items.add(
                            Item(
                                title = m.title,
                                bookListTitle = m.bookListName,
                                bookList = compositionModel.bookListBooks(m.bookListName),
                                style = m.style,
                                inlineListPosition = i
                            )
                        )
                        i++
                    } else if (m.style == CompositionMember.Style.LINK) {
                        items.add(
                            Item(
                                title = m.title,
                                style = m.style
                            )
                        )
                        // A link with no list name becomes a title-only row and restarts the
                        // numbering.
                        i = 0
                    } else if (m.hasRecommendations) {
                        val recommendationsWithMetadata = recommendations?.get(m) ?: emptyList()
                        // One member can yield several items, one for each recommendation entry,
                        // and each is typed LIST because no style is set.
                        items.addAll(
                            recommendationsWithMetadata.map { Item(
                                bookList = it.items,
                                bookListTitle = it.title
                            ) }
                        )
                        i = 0
                    } else {
                        val books = compositionModel.bookListBooks(m.bookListName)
                        // A null result adds nothing and leaves the counter unchanged.
                        itemFromMember(compositionModel, m, books, showPodcasts)?.let { item ->
                            items.add(item)
                            i = 0
                        }
                    }
                }
            }

            return CompositionViewModel(compositionModel.composition, items)
        }

        fun fromComposition(
            compositionModel: CompositionModel,
            showPodcasts: Boolean,
            includeHeader: Boolean,
        ): CompositionViewModel {
            // Passes no recommendations, so members with recommendations add no items.
            return fromComposition(compositionModel, null, showPodcasts, includeHeader)
        }
    }
}
