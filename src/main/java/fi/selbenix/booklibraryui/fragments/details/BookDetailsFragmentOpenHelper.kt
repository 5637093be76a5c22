/*
 * Opens the detail screen for a library entry by choosing a fragment factory from the entry's
 * concrete type and showing the result in the current book library tab. Entries of any other type
 * are logged as a warning and nothing is opened.
 */
package fi.selbenix.booklibraryui.fragments.details

import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.booklibraryui.fragments.PlaylistFragment
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.common.Log

internal fun openDetailFragment(metadata: Metadata) {
    // The first matching branch wins, so an object of more than one listed type gets the earlier
    // branch's fragment.
    val fragment = when (metadata) {
        is SharedBookMetadata -> BookDetailsFragment.createBookDetailsFragment(metadata.guid, metadata.kind)
        is PodcastEpisode -> BookDetailsFragment.createPodcastDetailsFragment(metadata.seriesGuid, metadata.guid)
        is PlaylistResponse -> PlaylistFragment.create(metadata)
        else -> {
            Log.warn { "Unknown library entry type: $metadata" }
            null
        }
    }
    fragment?.let { openFragmentInCurrentBookLibraryTab(it) }
}
