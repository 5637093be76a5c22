/*
 * Routes a Throwable argument by selector: 0 pairs it with a captured SingleSubject for
 * PlaylistStore, and any other value pairs it with a captured SingleEmitter for FetchAllPurchases.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.maggio.library.billing.operations.FetchAllPurchases
import io.reactivex.SingleEmitter
import io.reactivex.subjects.SingleSubject

class PlaylistStoreExternalSyntheticLambda30(i: Int, o: Any?) : Function1<Any?, Any?> {
    // Selects which of the merged lambda bodies runs.
    @JvmField val `$r8$classId`: Int = i
    /**
     * The SingleSubject or SingleEmitter that the matching branch passes along with the error.
     */
    @JvmField val `f$0`: Any? = o

    override fun invoke(o: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> PlaylistStore.`$r8$lambda$sC9nV45HGJXZd8MTxnzdDu0kzQU`(`f$0` as SingleSubject<*>, o as Throwable)
            else -> FetchAllPurchases.`$r8$lambda$1u9KEO4BEf3I_GaKqmZxk1UFa2o`(`f$0` as SingleEmitter<*>, o as Throwable)
        }
    }
}
