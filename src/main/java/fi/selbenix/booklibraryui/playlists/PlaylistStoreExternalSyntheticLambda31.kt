/*
 * Carries two captured values and a selector, taken in the order first value, selector, second
 * value. Selector 0 passes a PlaylistStore, a SingleSubject and the Map argument to PlaylistStore.
 * Any other value passes a Function2, a TokenProvider.RequestReason and the String argument to
 * BookDownloadInfoDownload.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.download.BookDownloadInfoDownload
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.subjects.SingleSubject

class PlaylistStoreExternalSyntheticLambda31(o: Any?, i: Int, o1: Any?) : Function1<Any?, Any?> {
    // Selects which of the merged lambda bodies runs.
    @JvmField val `$r8$classId`: Int = i
    @JvmField val `f$0`: Any? = o
    /**
     * A SingleSubject for selector 0 and a TokenProvider.RequestReason otherwise.
     */
    @JvmField val `f$1`: Any? = o1

    override fun invoke(o: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                // The argument is cast first, so a non-Map input throws before PlaylistStore is
                // reached.
                val map = o as Map<*, *>
                PlaylistStore.`$r8$lambda$LPYhuk4JiEAyhklrP9Y0wxPcKbk`(
                    `f$0` as PlaylistStore,
                    `f$1` as SingleSubject<*>,
                    map
                )
            }
            else -> {
                // Same ordering here: a non-String input fails before BookDownloadInfoDownload
                // runs.
                val s = o as String
                BookDownloadInfoDownload.`$r8$lambda$IjTn0ukSSFu5E_AFd2y3qmE_NhY`(
                    `f$0` as Function2<*, *, *>,
                    `f$1` as TokenProvider.RequestReason,
                    s
                )
            }
        }
    }
}
