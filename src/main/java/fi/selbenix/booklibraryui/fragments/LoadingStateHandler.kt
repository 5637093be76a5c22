/*
 * Serves either as a BiFunction that combines loading states or as a lazy log message about an
 * audio asset. Both roles depend on the single captured object.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.audiobooks.OfflineLicenseStore
import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.Log
import io.reactivex.functions.BiFunction

/**
 * Each role casts the captured object differently. An instance holding a LoadingStateCombiner
 * works only through apply, and one holding an AudioAsset works only through message; calling the
 * other method throws ClassCastException.
 */
class LoadingStateHandler(private val captured: Any?) :
    Log.LogMessage, BiFunction<Any?, Any?, Any?> {
    override fun apply(t: Any?, u: Any?): Any? =
        BookDetailsFragment.combineLoadingStates(captured as LoadingStateCombiner, t, u)

    override fun message(): String =
        OfflineLicenseStore.audioAssetMessage(captured as AudioAsset)
}
