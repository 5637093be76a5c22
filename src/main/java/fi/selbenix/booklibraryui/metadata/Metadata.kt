package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.library.Item
import java.io.Serializable
import java.net.URL
import java.util.Date

interface Metadata : Item, Serializable {
    companion object {
        /**
         * Preference order when an item offers several text formats: Epub3 first, then Epub, then
         * Edition. textType returns the first one present, so reordering this list changes
         * which format is picked.
         */
        val textPriority: List<BookType.Text> = listOf(BookType.Text.Epub3, BookType.Text.Epub, BookType.Text.Edition)
    }

    val audioDuration: Int?
    val authorOrArtist: String?
    val coverHeight: Int
    val coverUrl: URL?
    val coverWidth: Int
    val description: String?
    val hasAudio: Boolean
    val hasAudiobook: Boolean
    val hasEdition: Boolean
    val hasEpub: Boolean
    val hasEpub3: Boolean
    val publicationDate: Date?
    val title: String?
    val isFreelyAvailable: Boolean
    val isMusic: Boolean
    val isPodcast: Boolean

    // An audio type exists exactly when hasAudio is true.
    val audioType: BookType.Audio?
        get() = if (hasAudio) BookType.Audio else null

    // True when a text type or an audio type resolves. Text formats outside the priority
    // list never count, because textType cannot return them.
    val hasAnyDownloads: Boolean
        get() = textType != null || audioType != null

    // Both sides must be positive, so a zero or negative width or height means no known
    // dimensions.
    val hasCoverDimensions: Boolean
        get() = coverWidth > 0 && coverHeight > 0

    // Follows textType, so only formats in the priority list count as text.
    val hasText: Boolean
        get() = textType != null

    /** The first text type in priority order that this metadata has, or null. */
    val textType: BookType.Text?
        get() = textPriority.firstOrNull { text ->
            when (text) {
                is BookType.Text.Epub3 -> hasEpub3
                is BookType.Text.Epub -> hasEpub
                is BookType.Text.Edition -> hasEdition
                // A type with no matching flag is never accepted.
                else -> false
            }
        }
}
