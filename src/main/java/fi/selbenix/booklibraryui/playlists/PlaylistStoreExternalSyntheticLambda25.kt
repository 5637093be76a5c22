/*
 * Exposes a captured Kotlin function as an RxJava Function. apply passes that function and the
 * incoming value to a PlaylistStore helper when the selector is 0, and to a FetchAllPurchases
 * helper otherwise.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.maggio.library.billing.operations.FetchAllPurchases
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesExternalSyntheticLambda1
import io.reactivex.functions.Function

class PlaylistStoreExternalSyntheticLambda25(function: Function1<*, *>, i: Int) : Function<Any?, Any?> {
    // Selects which of the merged lambda bodies runs.
    @JvmField val `$r8$classId`: Int = i
    /**
     * Must be a PlaylistStoreExternalSyntheticLambda24 for selector 0 and a
     * FetchAllPurchasesExternalSyntheticLambda1 otherwise; the cast in apply throws on a mismatch.
     */
    @JvmField val `f$0`: Function1<*, *> = function

    override fun apply(o: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> PlaylistStore.`$r8$lambda$Ip9SO5tvpReqbsOAOPLe8JHAfjs`(
                `f$0` as PlaylistStoreExternalSyntheticLambda24,
                o
            )
            else -> FetchAllPurchases.`$r8$lambda$HWxnguCs0IG_CXHPyLtxnDUa39k`(
                `f$0` as FetchAllPurchasesExternalSyntheticLambda1,
                o
            )
        }
    }
}
