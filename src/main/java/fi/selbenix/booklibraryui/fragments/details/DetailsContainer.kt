/*
 * Rebuilds a container of label/value detail rows for a book. It gathers labelled values from
 * SharedBookMetadata, audio track credits and publication dates, then drops entries without a
 * value. Unless the mode is SINGLE, it then pairs neighbouring entries into two-column rows. Each
 * row is inflated from the detail item binding and appended in list order. The container is
 * cleared first and hidden when no value remains.
 */
package fi.selbenix.booklibraryui.fragments.details

import android.annotation.SuppressLint
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.DurationFormatter
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookDetailItemBinding
import fi.selbenix.booklibraryui.extensions.formatDuration
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.common.Guid

@SuppressLint("InflateParams")
internal fun populateDetails(
    detailsContainer: ViewGroup,
    metadata: Metadata,
    guid: Guid?,
    mode: DetailListMode
) {
    // Clear any rows left from a previous call.
    detailsContainer.removeAllViews()

    // If context is null, the function stops here with the container already emptied.
    val context = detailsContainer.context ?: return

    // Read once, so every published/upcoming label in this call compares against the same instant.
    val currentTime = System.currentTimeMillis()
    // Null for other Metadata types, which leaves the publisher, extra metadata and track credit
    // rows without values.
    val metadataPair = metadata as? SharedBookMetadata

    // List order is display order. With SharedBookMetadata and a guid, the length row uses that
    // track's duration; otherwise it uses the whole item's audioDuration. The credit rows need a
    // guid matching an audio item.
    val data: Collection<Pair<String?, String?>> = listOf(
        context.getString(R.string.booklibraryui_publisher) to metadataPair?.publisherName,
        context.getString(R.string.booklibraryui_language) to metadataPair?.extraMetadata?.language,
        context.getString(R.string.booklibraryui_page_count) to metadataPair?.extraMetadata?.pageCount?.toString(),
        context.getString(R.string.booklibraryui_category) to metadataPair?.extraMetadata?.category,
        context.getString(R.string.booklibraryui_audiobook_narrator) to metadataPair?.extraMetadata?.audiobookNarrator,
        context.getString(R.string.booklibraryui_audiobook_length) to DurationFormatter.formatDuration(
            context,
            if (metadataPair != null && guid != null) metadataPair.audioItem(guid)?.duration else metadata.audioDuration
        ),

        context.getString(R.string.booklibraryui_track_composed_by) to guid?.let { metadataPair?.audioItem(it) }?.composedBy,
        context.getString(R.string.booklibraryui_track_lyrics_by) to guid?.let { metadataPair?.audioItem(it) }?.lyricsBy,
        context.getString(R.string.booklibraryui_track_arranged_by) to guid?.let { metadataPair?.audioItem(it) }?.arrangedBy,

        context.getString(R.string.booklibraryui_translator) to metadataPair?.extraMetadata?.translation,
        context.getString(R.string.booklibraryui_original_publication_date) to metadataPair?.extraMetadata?.originalPublicationDate
    ) + (
        if (metadata.publicationDate != null && metadataPair?.audioPublicationDate != null && metadata.publicationDate?.time != metadataPair.audioPublicationDate?.time) {
            // Two rows appear only when both dates exist and differ in milliseconds: the audiobook
            // row first, then the ebook row.
            listOf(
                // Audiobook
                (if (currentTime >= (metadataPair.audioPublicationDate?.time ?: 0L)) {
                    // Chosen once the current time has reached the audio date.
                    context.getString(R.string.booklibraryui_audiobook_publication_date)
                } else {
                    context.getString(R.string.booklibraryui_upcoming_audiobook_publication_date)
                }) to metadataPair.audioPublicationDate?.let { DateFormat.getDateFormat(context).format(it) },
                // ebook
                (if (currentTime >= (metadata.publicationDate?.time ?: 0L)) {
                    // Same rule as the audiobook row, applied to the ebook date.
                    context.getString(R.string.booklibraryui_ebook_publication_date)
                } else {
                    context.getString(R.string.booklibraryui_upcoming_ebook_publication_date)
                }) to metadata.publicationDate?.let { DateFormat.getDateFormat(context).format(it) }
            )
        } else {
            // If the dates are the same (or one of them is null), show a
            // single publication date row
            listOf(
                (if (currentTime >= (metadata.publicationDate?.time ?: 0L)) {
                    // With no publicationDate, the time defaults to 0L, so this label is chosen
                    // and publishedYear supplies the value.
                    context.getString(R.string.booklibraryui_published_year)
                } else {
                    context.getString(R.string.booklibraryui_upcoming_publication_date)
                }) to (metadata.publicationDate?.let { DateFormat.getDateFormat(context).format(it) }
                        ?: metadataPair?.extraMetadata?.publishedYear)
            )
        }
        )

    // Remove any entries without a value from data
    val dataCleaned = data.filter { it.second.isNullOrEmpty().not() }
    // Shown only while at least one entry has a non-empty value.
    detailsContainer.isVisible = dataCleaned.isNotEmpty()

    // Each element holds a left entry and an optional right entry. Outside SINGLE mode, a new
    // entry fills the last element's empty right slot. For example, A, B, C become
    // [(A,B),(C,null)], or [(A,null),(B,null),(C,null)] in SINGLE mode.
    val dataCoupled = dataCleaned.fold(mutableListOf<Pair<Pair<String?, String?>, Pair<String?, String?>?>>()) { acc, pair ->
        val entryToAppend = acc.lastOrNull()
        if (entryToAppend != null && entryToAppend.second == null && mode != DetailListMode.SINGLE) {
            // Pair is immutable, so the last element is replaced with a copy.
            acc[acc.size - 1] = entryToAppend.copy(second = pair)
            acc
        } else {
            acc.apply { add(Pair(pair, null)) }
        }
    }

    val inflater = LayoutInflater.from(context)
    if (inflater != null) {
        for (dataset in dataCoupled) {
            // Inflated without a parent, hence the InflateParams suppression; addView attaches it
            // below.
            BooklibraryuiBookDetailItemBinding.inflate(inflater).apply {
                bookDetailLeftTitle.text = dataset.first.first
                bookDetailLeftDescription.text = dataset.first.second
                dataset.second?.let {
                    bookDetailRightTitle.text = dataset.second?.first
                    bookDetailRightDescription.text = dataset.second?.second
                } ?: run {
                    // Happens for a trailing unpaired entry and for every row in SINGLE mode.
                    bookDetailContainerRight.isVisible = false
                }
                detailsContainer.addView(this.root)
            }
        }
    }
}
