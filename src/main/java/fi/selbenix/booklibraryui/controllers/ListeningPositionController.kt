/*
 * Decides, for an audiobook or one of its tracks, whether to resume at this device's saved
 * position, at the position synced from another device, or to ask the user to choose between them.
 * The private listeningBehaviorForAudiobook gathers both positions from the book library and the
 * sync service, turns them into playback info with a caller-supplied lookup, and hands them to
 * behaviorForPositions, which holds the comparison rules. The public methods pick the guid and
 * whether to compare per-track or whole-book values from the PlaybackMetadata. play runs this
 * decision and then shows a choice dialog or toggles the player.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Kind
import fi.selbenix.booklibraryui.audiobooks.ListeningBehavior
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorPromptForPositionChoice
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorShowPlayer
import fi.selbenix.booklibraryui.audiobooks.PlaybackMetadata
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.PositionChoicePrompt
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackAvailable
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackInfo
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackNotAvailable
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionAlertFactory
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionController
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import kotlin.math.abs

internal class ListeningPositionController(private val bookLibrary: BookLibrary) : SyncedAudioPositionController {

    companion object {
        /**
         * Both positions are compared only when both exist and both lookups succeeded; otherwise
         * the first usable side wins, this device before the other, then the caller's default,
         * then the beginning.
         */
        internal fun behaviorForPositions(thisDevicePosition: Position?, otherDevicePosition: Position?, localPlaybackInfo: PositionPlaybackInfo,
        syncedPlaybackInfo: PositionPlaybackInfo, perTrack: Boolean = false, defaultIfNothing: Position? = null): ListeningBehavior {

            if (thisDevicePosition != null && otherDevicePosition != null &&
                localPlaybackInfo is PositionPlaybackAvailable && syncedPlaybackInfo is PositionPlaybackAvailable) {
                val durations = if (perTrack) {
                    Pair(localPlaybackInfo.trackDuration, syncedPlaybackInfo.trackDuration)
                } else {
                    Pair(localPlaybackInfo.totalDuration, syncedPlaybackInfo.totalDuration)
                }

                // Five seconds of threshold error
                if (abs(durations.first - durations.second) < 5000) {
                    // Values within 5000 of each other pick the smaller one: local 120000 and
                    // synced 118000 give the other device's position, while synced 123000 keeps
                    // this device's. Synced 130000 differs by 10000 and leads to the prompt.
                    return ListeningBehaviorShowPlayer(if (durations.second < durations.first) {
                        otherDevicePosition
                    } else {
                        thisDevicePosition
                    })
                } else {
                    return ListeningBehaviorPromptForPositionChoice(
                        PositionChoicePrompt(thisDevicePosition, durations.first, otherDevicePosition, durations.second)
                    )
                }
            } else if (thisDevicePosition != null && localPlaybackInfo is PositionPlaybackAvailable) {
                return ListeningBehaviorShowPlayer(thisDevicePosition)
            } else if (thisDevicePosition == null && otherDevicePosition != null && syncedPlaybackInfo is PositionPlaybackAvailable) {
                return ListeningBehaviorShowPlayer(otherDevicePosition)
            } else {
                return ListeningBehaviorShowPlayer(defaultIfNothing ?: Position.beginning)
            }
        }
    }

    /**
     * The result is a SingleSubject that emits once, inside the bookLibrary.positions callback, so
     * the Single completes whenever that callback runs.
     */
    private fun listeningBehaviorForAudiobook(guid: Guid, access: (position: Position) -> PositionPlaybackInfo?,
        perTrack: Boolean, position: Position?): Single<ListeningBehavior> {
        val subject = SingleSubject.create<ListeningBehavior>()

        bookLibrary.positions(guid) { _, thisDevicePosition, _ ->
            val syncService = Provider.positionSyncService.get()

            // The other device's position is looked up only when the guid has a uuid and the sync
            // service is present. A requested position overrides its fileIndex, so both sides are
            // judged on the same file.
            val otherDevicePosition = guid.uuid
                ?.let { syncService?.value?.latestAudioPositionOnOtherDevice(it) }
                ?.let { it.copy(fileIndex = position?.fileIndex ?: it.fileIndex) }

            val otherDeviceInfo = otherDevicePosition?.let {
                access(it)
            } ?: PositionPlaybackNotAvailable

            // The sync service's record of this device is used only when the library has no
            // position for the guid.
            val actualThisDevicePosition = thisDevicePosition
                ?: guid.uuid?.let { syncService?.value?.latestAudioPositionOnThisDevice(it) } // Fall back to the sync service's local position

            val thisDevicePositionWithIndex = actualThisDevicePosition
                ?.let { it.copy(fileIndex = position?.fileIndex ?: it.fileIndex) }

            // A null from the lookup counts the same as having no position:
            // PositionPlaybackNotAvailable.
            val thisDeviceInfo: PositionPlaybackInfo = thisDevicePositionWithIndex?.let {
                access(it)
            } ?: PositionPlaybackNotAvailable

            // The requested position also serves as the default when neither side gives a usable
            // position.
            subject.onSuccess(behaviorForPositions(
                thisDevicePositionWithIndex?.let { it.copy(fileIndex = position?.fileIndex ?: it.fileIndex)},
                otherDevicePosition?.let { it.copy(fileIndex = position?.fileIndex ?: it.fileIndex) },
                thisDeviceInfo, otherDeviceInfo, perTrack, position))
        }

        return subject
    }

    fun listeningBehaviorForBookLibraryEntry(bookLibraryEntry: BookLibraryEntry,
    playbackMetadata: PlaybackMetadata, position: Position?): Single<ListeningBehavior> {
        return listeningBehaviorForAudiobook(
            bookLibraryEntry.guid, { bookLibraryEntry.playbackInfoAtPosition(it) }, playbackMetadata, position)
    }

    fun listeningBehaviorForAudiobook(albumGuid: Guid, playbackInfoAccess: (position: Position) -> PositionPlaybackInfo?,
        playbackMetadata: PlaybackMetadata, position: Position?): Single<ListeningBehavior> {
        // Full metadata compares whole-book values under the album guid. PerTrack uses the id of
        // the track at position.fileIndex, so fileIndex 2 selects trackIds[2], or the first track
        // when no position is given, and compares per-track values. That index must lie within
        // trackIds.
        val (guid, perTrack) = when(playbackMetadata) {
            is PlaybackMetadata.Full -> {
                Pair(albumGuid, false)
            }
            is PlaybackMetadata.PerTrack -> {
                val guid = if (position != null) {
                    playbackMetadata.trackIds[position.fileIndex]
                } else {
                    playbackMetadata.trackIds.first()
                }

                Pair(guid, true)
            }
        }

        return listeningBehaviorForAudiobook(guid, playbackInfoAccess, perTrack, position)
    }

    override fun play(activity: Activity, audiobookPlayer: AudiobookPlayer) {
        // Music skips position syncing and just toggles playback.
        if (audiobookPlayer.kind == Kind.MUSIC) {
            audiobookPlayer.togglePlay()
            return
        }

        // For per-track audio the check targets the start of the current table-of-contents entry;
        // with no current entry, or Full metadata, no position is requested.
        val position = when(audiobookPlayer.metadata) {
            is PlaybackMetadata.PerTrack -> {
                audiobookPlayer.currentTocEntryIndex?.let {
                    Position(fileIndex = it.toInt(), positionInFile = 0, progress = 0.0)
                }
            }
            is PlaybackMetadata.Full -> {
                null
            }
        }

        listeningBehaviorForAudiobook(audiobookPlayer.guid, { audiobookPlayer.audiobook.playbackInfoAtPosition(it) },
            audiobookPlayer.metadata, position).subscribeBy { behavior ->
            when (behavior) {
                is ListeningBehaviorPromptForPositionChoice -> {
                    // After a choice the player is prepared at the picked position and told to
                    // start playing.
                    SyncedAudioPositionAlertFactory.alertForPositionChoice(behavior.prompt, activity).subscribeBy { position ->
                        audiobookPlayer.prepareForPlaybackAtPosition(position, shouldStartPlayback = true)
                    }
                }

                is ListeningBehaviorShowPlayer -> {
                    // Playback is toggled only when the player reports it can start.
                    if (audiobookPlayer.canStartPlaying) {
                        audiobookPlayer.togglePlay()
                    }
                }
            }
        }
    }
}
