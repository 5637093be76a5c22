/*
 * Zero-argument callback. Id 0 forwards the captured StandaloneApp to a helper, and any other id
 * computes a hash for the captured SerialDescriptorImpl from its type-parameter descriptors
 * through hashCodeImpl.
 */
package fi.selbenix.maggio.library

import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.internal.hashCodeImpl

class `StandaloneApp$$ExternalSyntheticLambda30`(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> StandaloneApp.`$r8$lambda$ckZI5s5DeAadH7SkIcKG93I6Ukg`(
                captured as StandaloneApp?
            )
            else -> {
                val sDI = captured as SerialDescriptorImpl
                sDI.hashCodeImpl(sDI.typeParametersDescriptors)
            }
        }
    }
}
