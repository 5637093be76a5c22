/*
 * Reduces position-sync commands: each call takes the previous PositionSyncState and one command
 * and returns the next state plus effects. The effects do the local storage, network and delay
 * work, and their results come back later as further commands. Startup is a chain: load local
 * positions and register the user, then store the user key, then read stored device keys, then
 * register a device or read the server. Position updates are merged into localPositions and start
 * at most one delayed upload, guarded by hasScheduledUpload. UploadPositions snapshots the pending
 * positions, and ClearUploadList removes that snapshot and stamps previousUpload.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import java.util.concurrent.Executor

/**
 * clock defaults to wall-clock milliseconds and can be replaced, for example with a fixed clock,
 * to control previousUpload and upload scheduling.
 */
class PositionSyncReducerContext(
    val clock: () -> Long = { System.currentTimeMillis() },
    val delay: PositionSyncDelay,
    val localStore: PositionSyncLocalStore,
    mainExecutor: Executor,
    val networking: PositionSyncNetworking,
) {
    // Wraps the executor as an RxJava Scheduler, so network and save effects are received back on
    // it.
    private val mainScheduler = Schedulers.from(mainExecutor)

    // No branch mutates previousState: each returns it unchanged or a copy, and all side work sits
    // inside the returned effects.
    fun reduce(
        previousState: PositionSyncState,
        action: PositionSyncCommand,
    ): Pair<PositionSyncState, List<Effect<PositionSyncCommand>>> =
        when (action) {
            // State stays unchanged, and loading local positions and registering the user are
            // started together as two independent effects.
            LoadLocalStateAndRegisterUser ->
                previousState to
                    listOf(
                        localStore.loadContentPositions(),
                        networking.registerUser().receiveOn(mainScheduler),
                    )
            is UpdateUser -> {
                // Storing the user key leads on to reading the stored device keys, so the next
                // step can tell whether this user already has a device here.
                previousState.copy(
                    userKey = action.userKey,
                ) to listOf(localStore.readStoredKeys())
            }
            is UpdateWithStoredKeys -> {
                // The stored map replaces deviceKeys wholesale instead of being merged with it.
                val nextState = previousState.copy(deviceKeys = action.deviceKeys)
                // Without a user key no effect is returned. A missing device key for the user
                // leads to device registration, and an existing key leads to a server read with
                // the cached etag, which is null before any server state is held.
                nextState to
                    nextState.userKey?.let { safeUserKey ->
                        if (action.deviceKeys[safeUserKey] == null) {
                            listOf(networking.registerDevice(safeUserKey).receiveOn(mainScheduler))
                        } else {
                            listOf(
                                networking.readFromServer(
                                    safeUserKey,
                                    nextState.serverState?.etag,
                                ).receiveOn(mainScheduler),
                            )
                        }
                    }.orEmpty()
            }
            is UpdateDevice -> {
                // If the user key was cleared in the meantime, for example by ClearUserState, the
                // received device key is dropped and only logged.
                previousState.userKey?.let { userKey ->
                    val newDeviceKeys = previousState.deviceKeys.toMutableMap()
                    newDeviceKeys[userKey] = action.deviceKey
                    val nextState = previousState.copy(deviceKeys = newDeviceKeys)
                    nextState to listOf(
                        localStore.saveDeviceKey(userKey, action.deviceKey).receiveOn(mainScheduler),
                        networking.readFromServer(userKey, nextState.serverState?.etag).receiveOn(mainScheduler),
                    )
                } ?: run {
                    Log.debug("Device key ${action.deviceKey} received but looks like we no longer have an user key")
                    previousState to emptyList()
                }
            }
            // Reading needs a user key. Without one, the command is ignored after a debug log.
            ReadFromServer ->
                previousState.userKey?.let { userKey ->
                    previousState to
                        listOf(
                            networking.readFromServer(userKey, previousState.serverState?.etag)
                                .receiveOn(mainScheduler),
                        )
                } ?: run {
                    Log.debug("Can't read network without userKey")
                    previousState to emptyList()
                }
            is UpdateWithServerState -> {
                // A result with null serverStateJson replaces serverState only when none is held
                // yet, so a null result never wipes existing server state.
                val nextState =
                    if (action.serverStateJson != null || previousState.serverState == null) {
                        previousState.copy(serverState = action.serverState)
                    } else {
                        previousState
                    }
                // Only results that carry JSON are persisted to the local store.
                nextState to (action.serverStateJson?.let { listOf(localStore.saveContentPositions(it)) } ?: emptyList())
            }
            is UpdateWithAudioPosition -> {
                // An existing position keeps its epub and epub3 parts and only audio is replaced;
                // for new content, a Position with only audio set is created.
                val newPosition = previousState.localPositions[action.contentId]?.copy(audio = action.audioPosition)
                    ?: Position(null, action.audioPosition, null)
                updateStateAndEffects(previousState, action.contentId, newPosition)
            }
            is UpdateWithEpubPosition -> {
                val newPosition = previousState.localPositions[action.contentId]?.copy(epub = action.epubPosition)
                    ?: Position(action.epubPosition, null, null)
                updateStateAndEffects(previousState, action.contentId, newPosition)
            }
            is UpdateWithEpub3Position -> {
                val newPosition = previousState.localPositions[action.contentId]?.copy(epub3 = action.epub3Position)
                    ?: Position(null, null, action.epub3Position)
                updateStateAndEffects(previousState, action.contentId, newPosition)
            }
            // Upload needs both a user key and a device key. With nothing to upload, it falls back
            // to a server read through the ReadFromServer command.
            UploadPositions -> {
                if (previousState.userKey == null) {
                    Log.debug("Not uploading without an user key")
                    previousState to emptyList()
                } else if (previousState.currentDeviceKey == null) {
                    Log.debug("Not uploading without a device key")
                    previousState to emptyList()
                } else if (previousState.allPositionsForUpload.isEmpty()) {
                    previousState to listOf(Effect.action(ReadFromServer))
                } else {
                    // The pending list is snapshotted into localPositionsWaitingForUpload, so
                    // ClearUploadList can remove exactly what was sent. hasScheduledUpload stays
                    // true, so updates arriving during the upload do not schedule another delay.
                    val nextState =
                        previousState.copy(
                            localPositionsWaitingForUpload = previousState.allPositionsForUpload,
                            hasScheduledUpload = true,
                        )
                    // Any pending delayed upload is descheduled, because this upload runs now.
                    nextState to
                        listOf(
                            delay.deschedule(),
                            networking
                                .uploadPositions(nextState.localPositionsWaitingForUpload)
                                .receiveOn(mainScheduler),
                        )
                }
            }
            // Resetting hasScheduledUpload lets the next position update schedule a new upload.
            // previousUpload takes the clock value, which later scheduling receives.
            ClearUploadList ->
                previousState.copy(
                    localPositions = previousState.localPositionsWithUploadedRemoved,
                    localPositionsWaitingForUpload = emptyList(),
                    hasScheduledUpload = false,
                    previousUpload = clock(),
                ) to emptyList()
            is ReportError -> {
                // Errors change no state and are only logged as warnings.
                Log.warn(action.error)
                previousState to emptyList()
            }
            ClearUserState -> {
                // Resets to a default state, cancels any scheduled upload and removes locally
                // stored content.
                PositionSyncState() to listOf(delay.deschedule(), localStore.removeLocalContent())
            }
        }

    // Example: the first update after ClearUploadList finds hasScheduledUpload false and schedules
    // an upload. A second update before the upload runs finds it true and returns no effect, so
    // bursts of updates share one upload.
    private fun updateStateAndEffects(
        previousState: PositionSyncState,
        contentId: UUID,
        newPosition: Position,
    ): Pair<PositionSyncState, List<Effect<PositionSyncCommand>>> {
        val newLocalPositions = previousState.localPositions.toMutableMap()
        newLocalPositions[contentId] = newPosition
        val nextState =
            previousState.copy(
                localPositions = newLocalPositions,
                hasScheduledUpload = true,
            )
        return nextState to
            if (previousState.hasScheduledUpload) {
                listOf()
            } else {
                // Gets previousUpload and the clock, so scheduling can take account of when the
                // last upload finished.
                listOf(delay.scheduleUploadPositions(nextState.previousUpload, clock))
            }
    }
}
