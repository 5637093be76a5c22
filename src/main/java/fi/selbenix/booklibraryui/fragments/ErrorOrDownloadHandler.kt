/*
 * Holds one captured object and forwards each argument either to the fragment's error handler or
 * to PositionSyncNetworking's download handler.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.position.PositionSyncNetworking
import fi.selbenix.common.urldownload.URLDownload

// classId selects which of the two functions this instance runs
class ErrorOrDownloadHandler(private val classId: Int, private val captured: Any?) :
    Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            // With 0, the captured object must be a BookDetailsFragment and the argument a
            // Throwable. Any other value needs a PositionSyncNetworking and a URLDownload, or the
            // casts throw.
            0 -> BookDetailsFragment.onError(captured as BookDetailsFragment, p1 as Throwable)
            else -> PositionSyncNetworking.handleDownload(
                captured as PositionSyncNetworking,
                p1 as URLDownload,
            )
        }
    }
}
