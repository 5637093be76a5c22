/*
 * Looks up synced reading positions for a book and signals when positions of one media type
 * change. Both lookups return null without calling the sync service when the guid has no uuid.
 */
package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.position.MediaType
import fi.selbenix.booklibraryui.position.Position
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Guid
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SyncedReadingPositionProvider(
    private val syncService: PositionSyncService
) {

    fun latestPositionOnOtherDevice(guid: Guid): Position? {
        guid.uuid?.let { uuid ->
            return syncService.latestPositionOnOtherDevice(uuid)
        }

        return null
    }

    fun latestPositionOnThisDevice(guid: Guid): Position? {
        guid.uuid?.let { uuid ->
            return syncService.latestPositionOnThisDevice(uuid)
        }

        return null
    }

    fun updatedObservable(mediaType: MediaType): Observable<Unit> {
        return syncService.stateObservable.map {
            // Keeps only positions that carry data for the requested format, and a missing server
            // state or position list gives an empty list. distinctUntilChanged then drops updates
            // that leave this list equal. Each remaining change is moved onto the UI executor
            // after 1 ms and reduced to Unit.
            it.serverState?.contentPositions?.positions.orEmpty().filter { position ->
                when (mediaType) {
                    MediaType.EPUB -> position.position.epub != null
                    MediaType.AUDIO -> position.position.audio != null
                    MediaType.EPUB3 -> position.position.epub3 != null
                }
            }
        }.distinctUntilChanged().delay(1, TimeUnit.MILLISECONDS, Schedulers.from(ExecutorPool.uiExecutor)).map { Unit }
    }
}
