/*
 * Adapts one of two wrapped Kotlin functions to an RxJava Function, dispatching on classId. Id 0
 * hands the wrapped lambda and the item to a StandaloneApp helper, and any other id hands them to
 * an AudiobookAudioPlayer helper.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.audiobooks.AudiobookAudioPlayer
import fi.selbenix.booklibraryui.library.`LocalItemStore$$ExternalSyntheticLambda3`
import io.reactivex.functions.Function

class `StandaloneApp$$ExternalSyntheticLambda12`(
    @JvmField val function: Function1<*, *>?,
    @JvmField val classId: Int
) : Function<Any?, Any?> {
    override fun apply(obj: Any?): Any? {
        // The function field is loosely typed but cast to a specific lambda class in each branch,
        // so a mismatched pairing throws ClassCastException.
        return when (classId) {
            0 -> StandaloneApp.`$r8$lambda$mk7MuwsbJr2tL_5JJ1rzHbNAcHI`(
                function as `StandaloneApp$$ExternalSyntheticLambda11`?,
                obj
            )
            else -> AudiobookAudioPlayer.`$r8$lambda$3oxGSvqd6DdjvyD0u291RGkL_0E`(
                function as `LocalItemStore$$ExternalSyntheticLambda3`?,
                obj
            )
        }
    }
}
