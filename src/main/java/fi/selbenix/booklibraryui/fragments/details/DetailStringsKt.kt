/*
 * Picks the header texts for a details view. BOOK mode uses the metadata's own title, author or
 * artist and description. Other modes describe the audio item whose guid matches.
 */
@file:JvmName("DetailStringsKt")

package fi.selbenix.booklibraryui.fragments.details

import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

internal fun detailViewStrings(
    viewMode: BookDetailsFragment.ViewMode,
    metadata: Metadata,
    guid: Guid?
): DetailStrings =
    if (viewMode == BookDetailsFragment.ViewMode.BOOK) {
        DetailStrings(metadata.title, metadata.authorOrArtist, metadata.description)
    } else {
        // Throws ClassCastException if metadata is not BookMetadata in a non-BOOK mode.
        metadata as BookMetadata
        val audioItem = metadata.audioItems?.firstOrNull { guid == it.guid }
        // The track title becomes the main title and the book title the subtitle; with no matching
        // guid, both track fields are null.
        DetailStrings(audioItem?.title, metadata.title, audioItem?.artist)
    }
