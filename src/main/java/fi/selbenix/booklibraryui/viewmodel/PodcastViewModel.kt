/*
 * Builds the flat row list for a podcast screen: one header row followed by one episode row per
 * episode, in the podcast's episode order. The function suspends because it awaits a single
 * start-position lookup covering every episode guid before it maps the episodes. Each episode's
 * player state comes from matching its guid against the player's current table-of-contents entry,
 * and its completion flag comes from the read-books store. A null player, store or cover provider
 * just yields NONE, false or no cover info.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.feed.Podcast
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Guid

data class PodcastViewModel(val items: List<PodcastViewModelItem>) {

    companion object {

        suspend fun from(
            podcast: Podcast,
            player: AudiobookPlayer?,
            readBooksListStore: ReadBooksListStore?,
            startPositionLookup: suspend (entries: Collection<Guid>) -> Map<Guid, Position>,
        ): PodcastViewModel {
            val items = mutableListOf<PodcastViewModelItem>()
            val header = PodcastViewModelItem.Header(
                title = podcast.title,
                description = podcast.description,
                htmlDescription = podcast.htmlDescription,
                coverUrl = podcast.coverUrl,
            )
            items += header

            // When no cover provider is available, every episode's coverInfo stays null.
            val coverInfoProvider = Provider.coverInfoProvider.get()
            // A null episode list is treated as empty, which leaves only the header row.
            val episodes = podcast.episodes.orEmpty()
            // One batched lookup serves all episodes, instead of one suspend call per episode.
            val startPositions = startPositionLookup(episodes.map { it.guid })
            // The index counts episodes only, so episode 0 is row 1 of items because the header
            // comes first.
            items += podcast.episodes.orEmpty().mapIndexed { index, episode ->
                PodcastViewModelItem.Episode(
                    title = episode.title,
                    description = episode.description,
                    coverInfo = coverInfoProvider?.coverInfoForMetadata(episode),
                    guid = episode.guid,
                    playerState = if (player?.currentTocEntry?.guid == episode.guid) {
                        // This is reached only for the loaded episode, so a loaded episode that is
                        // not playing shows PAUSED.
                        if (player?.isPlaying == true) {
                            PodcastViewModelItem.PlayerState.PLAYING
                        } else {
                            PodcastViewModelItem.PlayerState.PAUSED
                        }
                    } else {
                        PodcastViewModelItem.PlayerState.NONE
                    },
                    index = index,
                    isCompleted = readBooksListStore?.isCompleted(episode.guid) ?: false,
                    episode = episode,
                    startPosition = startPositions[episode.guid]?.copy(index) ?: Position(index, 0L, 0.0),
                )

            }
            return PodcastViewModel(items)
        }
    }

}
