/*
 * Adapts the position sync service to the reading-position provider interface: it signals whenever
 * the server's EPUB positions change, and looks up this-device or other-device positions by the
 * guid's uuid.
 */
package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.books.SyncedReadingPositionProvider
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Guid
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class EpubPositionProvider(private val syncService: PositionSyncService) : SyncedReadingPositionProvider {
    override val updatedObservable: Observable<Unit> = syncService.stateObservable
            .map {
                // A missing server state yields an empty list, so distinctUntilChanged passes only
                // real changes; the delay moves each signal onto the UI executor.
                it.serverState?.contentPositions?.positions?.filter { it.position.epub != null } ?: listOf()
            }.distinctUntilChanged().delay(1, TimeUnit.MILLISECONDS, Schedulers.from(ExecutorPool.uiExecutor))
            .map { }

    /**
     * A guid without a uuid returns null without querying the service.
     */
    override fun latestReadingPositionOnOtherDevice(guid: Guid): PositionMarker? =
        guid.uuid?.let { syncService.latestReadingPositionOnOtherDevice(it) }

    override fun latestReadingPositionOnThisDevice(guid: Guid): PositionMarker? =
        guid.uuid?.let { syncService.latestReadingPositionOnThisDevice(it) }
}
