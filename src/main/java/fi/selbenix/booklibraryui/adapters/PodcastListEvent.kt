/*
 * Events the podcast list emits: a row click carries the episode's Guid, a cover click its
 * metadata and start position.
 */
package fi.selbenix.booklibraryui.adapters

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

sealed class PodcastListEvent {
    data class ItemClicked(val episodeGuid: Guid) : PodcastListEvent()
    data class ItemCoverClicked(val episode: Metadata, val startPosition: Position) : PodcastListEvent()
}
