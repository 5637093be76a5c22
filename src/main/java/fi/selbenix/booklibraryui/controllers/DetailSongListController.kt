/*
 * Builds one inflated row per track of an album's metadata and keeps the row bindings in track
 * order. Taps on a row or on its cover push the track's guid into two subjects. The same row list
 * is updated on every playback-state change, so populateSongs has to run first. Rows whose track
 * has a guid are clickable. The row whose index equals the player's current entry shows the
 * playing mark instead of the play button.
 */
package fi.selbenix.booklibraryui.controllers

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailMusicItemBinding
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Fills the song list of an album's details with one row per track, marks the track that plays,
 * and reports taps: on a row's cover (play the track) and on the row (the track's details).
 */
class DetailSongListController : PlayerEventListener {
    private val didClickCoverSubject = PublishSubject.create<Guid>()
    private val didClickItemSubject = PublishSubject.create<Guid>()
    val didClickCover: Observable<Guid> = didClickCoverSubject
    val didClickItem: Observable<Guid> = didClickItemSubject

    /**
     * Guid of the album last populated; playback of any other item marks no row.
     */
    private var albumGuid: Guid? = null
    /**
     * Row i belongs to track i of audioItems, and that index is what gets compared with the
     * player's current entry.
     */
    private val rows = mutableListOf<BooklibraryuiDetailMusicItemBinding>()

    /**
     * Replaces the rows of [songsContainer] with the tracks of [metadata]. The track covers keep the
     * aspect ratio of [cellWidth], the size of the item's own cover.
     */
    fun populateSongs(
        songsContainer: ViewGroup,
        metadata: BookMetadata,
        cellWidth: IntSize,
        resources: Resources,
        layoutInflater: LayoutInflater,
        audiobookPlayer: AudiobookPlayer?,
        coverInfoProvider: CoverInfoProvider?,
    ) {
        songsContainer.removeAllViews()
        rows.clear()
        albumGuid = metadata.guid
        val tracks = metadata.audioItems.orEmpty()
        songsContainer.visibility = if (tracks.isEmpty()) View.GONE else View.VISIBLE
        val coverSize = resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_music_cover_size)
        // Scales the square cover size by the cell's height-to-width ratio: a 100 px cover with a
        // 200 x 300 cell gets a height of 150 px, and a zero width leaves the cover square.
        val coverHeight = if (cellWidth.width > 0) coverSize * cellWidth.height / cellWidth.width else coverSize
        tracks.forEachIndexed { index, track ->
            val binding = BooklibraryuiDetailMusicItemBinding.inflate(layoutInflater, songsContainer, false)
            binding.booklibraryuiDetailMusicItemTitle.text = track.title
            binding.booklibraryuiDetailMusicItemArtist.text = track.artist
            binding.booklibraryuiDetailMusicItemTopDivider.visibility = if (index == 0) View.VISIBLE else View.GONE
            binding.booklibraryuiDetailMusicItemDragHandle.visibility = View.GONE
            binding.booklibraryuiDetailMusicItemRemove.visibility = View.GONE
            // A track's own cover is preferred; without one, or without a track guid, the album's
            // cover is used.
            val coverInfo = track.guid?.let { coverInfoProvider?.coverInfoForTrack(it) }
                ?: coverInfoProvider?.coverInfoForMetadata(metadata)
            // Cover info with a positive width sets the size; otherwise the size derived from the
            // cell's ratio applies.
            val size = coverInfo?.takeIf { it.width > 0 }
                ?.let { CoverImageLoading.coverDimensions(coverSize, it.width, it.height) }
                ?: IntSize(coverSize, coverHeight)
            // When no cover loader is available, the row is left without a loaded cover.
            Provider.coverImageLoading.get()?.loadCover(coverInfo?.url, binding.booklibraryuiDetailMusicItemCover, size.width, size.height)
            // Tracks without a guid get rows that do not react to taps.
            track.guid?.let { guid ->
                binding.root.setOnClickListener { didClickItemSubject.onNext(guid) }
                binding.booklibraryuiDetailMusicItemCoverContainer.setOnClickListener { didClickCoverSubject.onNext(guid) }
            }
            songsContainer.addView(binding.root)
            rows += binding
        }
        updatePlaying(audiobookPlayer)
    }

    override fun onPlaybackStateChanged(player: AudiobookPlayer, state: PlayerEventListener.State) {
        updatePlaying(player)
    }

    private fun updatePlaying(player: AudiobookPlayer?) {
        // -1 matches no row, so every row shows its play button when the player is paused, absent
        // or on another item.
        val playingIndex = player?.takeIf { it.guid == albumGuid && it.isPlaying }?.currentTocEntryIndex ?: -1
        rows.forEachIndexed { index, binding ->
            val playing = index == playingIndex
            binding.booklibraryuiDetailMusicItemPlaying.visibility = if (playing) View.VISIBLE else View.GONE
            binding.booklibraryuiDetailMusicItemPlay.visibility = if (playing) View.GONE else View.VISIBLE
        }
    }
}
