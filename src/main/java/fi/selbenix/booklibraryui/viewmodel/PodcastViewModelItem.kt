/*
 * Defines the rows of the podcast list as a sealed hierarchy. The type field of each subclass
 * defaults to its own constant, so callers can switch on a row's kind without type checks.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import java.net.URL

sealed class PodcastViewModelItem {

    abstract val type: Type

    data class Header(
        val title: String,
        val description: String?,
        val htmlDescription: String?,
        val coverUrl: URL?,
        override val type: Type = Type.HEADER,
    ) : PodcastViewModelItem() {
        /**
         * This is false only when both descriptions are null, empty or whitespace. Text in either
         * one is enough to make it true.
         */
        val hasDescription: Boolean
            get() = !description.isNullOrBlank() || !htmlDescription.isNullOrBlank()
    }

    /**
     * The index is the episode's position among episodes, not among all rows. The startPosition
     * carries that same index.
     */
    data class Episode(
        val title: String,
        val description: String?,
        val coverInfo: CoverInfo?,
        val guid: Guid,
        val playerState: PlayerState,
        val index: Int,
        val isCompleted: Boolean,
        val episode: Metadata,
        val startPosition: Position,
        override val type: Type = Type.EPISODE,
    ) : PodcastViewModelItem()

    /**
     * PLAYING and PAUSED apply only to the episode loaded in the player, and every other episode
     * is NONE.
     */
    enum class PlayerState {
        PLAYING,
        PAUSED,
        NONE,
    }

    enum class Type {
        HEADER,
        EPISODE,
    }
}
