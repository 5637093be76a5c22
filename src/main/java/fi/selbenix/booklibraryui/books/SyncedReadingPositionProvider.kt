package fi.selbenix.booklibraryui.books

import fi.selbenix.common.Guid
import io.reactivex.Observable

/**
 * EPUB reading positions that position sync holds for the reader: the newest from another device
 * and the last one this device reported; updatedObservable fires when they change.
 */
interface SyncedReadingPositionProvider {
    val updatedObservable: Observable<Unit>

    fun latestReadingPositionOnOtherDevice(guid: Guid): PositionMarker?

    fun latestReadingPositionOnThisDevice(guid: Guid): PositionMarker?
}
