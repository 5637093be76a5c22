package fi.selbenix.booklibraryui.audiobooks

import android.content.Context

import fi.selbenix.booklibraryui.R

/**
 * Represents what should be shown to the user.
 * Note that not all TocEntries can be selected - this is reflected in the user-visible styling.
 * For that reason, [tocEntry] can be null.
 */
data class TocEntryViewModel(
    val title: String,
    val duration: String?,
    val type: Type,
    val tocEntry: TocEntry? = null
) {

    enum class Type {
        SELECTED,
        NOT_PLAYABLE,
        UNSELECTED,
        TOTAL_DURATION
    }

    /**
     * Only SELECTED and UNSELECTED rows react to taps. NOT_PLAYABLE and TOTAL_DURATION rows are
     * display-only.
     */
    val isClickable: Boolean
        get() = type == Type.SELECTED || type == Type.UNSELECTED

    companion object {
        fun fromTocEntry(
            context: Context,
            entry: TocEntry,
            index: Int,
            isSelected: Boolean,
            withAudiobookTrackNumber: Boolean
        ): TocEntryViewModel {
            // A null or blank title falls back to a numbered label. index is zero-based, so index
            // 0 is shown as track 1.
            val title = if (entry.title.isNullOrBlank()) {
                context.resources.getString(R.string.audiobooksTrack, index + 1)
            } else if (withAudiobookTrackNumber) {
                // Combines the one-based track number with the title.
                context.resources.getString(R.string.audiobooksTrackTitle, index + 1, "${entry.title}")
            } else "${entry.title}"

            val duration = DurationFormatter.formatSeconds(entry.duration)
            return TocEntryViewModel(
                title = title,
                duration = duration,
                type = if (isSelected) Type.SELECTED else Type.UNSELECTED,
                tocEntry = entry
            )
        }
    }
}
