/*
 * Dispatches a one-argument call by classId. Id 0 hands a captured IntSize and a String to a
 * StandaloneApp helper, and any other id hands a captured PublishSubject and an Optional to a
 * BookMetadataProvider helper.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.common.IntSize
import fi.selbenix.common.Optional
import io.reactivex.subjects.PublishSubject

class `StandaloneApp$$ExternalSyntheticLambda2`(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            0 -> StandaloneApp.`$r8$lambda$QX2T_lfEbNFPFijoIShxxye_pOg`(
                captured as IntSize?,
                obj as String?
            )
            else -> BookMetadataProvider.`$r8$lambda$HQFVPsmi9bqMBqH6Pse5qXA249o`(
                captured as PublishSubject<*>?,
                obj as Optional<*>?
            )
        }
    }
}
