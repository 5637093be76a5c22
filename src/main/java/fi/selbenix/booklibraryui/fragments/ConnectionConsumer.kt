/*
 * Wraps a stored function as an RxJava Consumer and passes each value either to the metadata
 * mapper in BookDetailsFragment or to the connection handler in PlaybackConnectionMonitor.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.audiobooks.ConnectionHandler
import fi.selbenix.booklibraryui.audiobooks.PlaybackConnectionMonitor
import io.reactivex.functions.Consumer

// classId selects which of the two consumers this instance runs
class ConnectionConsumer(private val function: Function1<*, *>, private val classId: Int) : Consumer<Any?> {
    override fun accept(t: Any?) {
        when (classId) {
            // Whatever the chosen call returns is discarded, because a Consumer yields nothing.
            0 -> BookDetailsFragment.invokeMetadataMapper(function as MetadataMapper, t)
            else -> PlaybackConnectionMonitor.invokeConnectionHandler(function as ConnectionHandler, t)
        }
    }
}
