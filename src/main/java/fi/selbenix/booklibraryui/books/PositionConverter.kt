/*
 * Declares the asynchronous conversion between position markers and position indices, and the
 * single-method callbacks that carry its answers and stored positions; these callbacks can be
 * written as Kotlin or Java lambdas.
 */
package fi.selbenix.booklibraryui.books

import fi.selbenix.common.Guid

/** Converts between position markers and the laid-out book's position indices; answers on the main thread. */
interface PositionConverter {
    fun positionIndexForPositionMarker(positionMarker: PositionMarker, callback: PositionIndexCallback)
    fun positionMarkerForPositionIndex(positionIndex: Int, callback: PositionMarkerCallback)
}

fun interface PositionIndexCallback {
    fun onConvertedToPositionIndex(positionIndex: Int)
}

fun interface PositionMarkerCallback {
    fun onConvertedToPositionMarker(positionMarker: PositionMarker?)
}

fun interface ReadStoredPositionCallback {
    fun onReadStoredPosition(positionMarker: PositionMarker?)
}

fun interface ReadStoredPositionsCallback {
    /**
     * Holds at most one marker per book guid.
     */
    fun onReadStoredPositions(positionMarkers: Map<Guid, PositionMarker>)
}
