/*
 * Wraps a Kotlin function as an RxJava Function so it fits where an Rx mapper is expected. apply
 * picks one of three static helpers by selector and passes each the wrapped function plus the
 * incoming value. Selector 1 expects a PurchaseManagerExtensionsKtExternalSyntheticLambda1; 0 and
 * every other value expect a PlaylistStoreExternalSyntheticLambda16.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.maggio.library.billing.PurchaseManagerExtensionsKt
import fi.selbenix.maggio.library.billing.PurchaseManagerExtensionsKtExternalSyntheticLambda1
import fi.selbenix.maggio.library.news.analytics.NewsAnalyticsHelperKt
import io.reactivex.functions.Function

class PlaylistStoreExternalSyntheticLambda17(function: Function1<*, *>, i: Int) : Function<Any?, Any?> {
    // Selects which of the merged lambda bodies runs.
    @JvmField val `$r8$classId`: Int = i
    /**
     * Declared as a general Function1, but each branch casts it to one concrete class, so a
     * selector that does not match the stored function throws ClassCastException.
     */
    @JvmField val `f$0`: Function1<*, *> = function

    override fun apply(o: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> PlaylistStore.`$r8$lambda$UxbEqU3bBJ_FTQvAWpxBEBQkq90`(
                `f$0` as PlaylistStoreExternalSyntheticLambda16,
                o
            )
            1 -> PurchaseManagerExtensionsKt.`$r8$lambda$TL_GssPoDT3r1yndqAT6ym8_2k8`(
                `f$0` as PurchaseManagerExtensionsKtExternalSyntheticLambda1,
                o
            )
            else -> NewsAnalyticsHelperKt.`$r8$lambda$ZwfRDsLxBNx2OYe7Al5RdvZ_VxQ`(
                `f$0` as PlaylistStoreExternalSyntheticLambda16,
                o
            )
        }
    }
}
