/*
 * Bundles two one-argument callbacks behind classId. Id 0 forwards the captured StandaloneApp and
 * an EntitlementsUpdate to a StandaloneApp helper. Any other id is a descriptor-building block for
 * the captured SealedClassSerializer: it receives a ClassSerialDescriptorBuilder, adds a "type"
 * string element and a "value" element, then copies the serializer's annotations onto the builder.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.`SealedClassSerializer$$ExternalSyntheticLambda2`
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

class `StandaloneApp$$ExternalSyntheticLambda18`(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            0 -> StandaloneApp.`$r8$lambda$urxAx9qWwgxrajIua0IyqdFA6YM`(
                captured as StandaloneApp?,
                obj as EntitlementsUpdate?
            )
            else -> {
                // The builder arrives as the call argument, while the serializer being described
                // is the captured value.
                val builder = obj as ClassSerialDescriptorBuilder
                builder.element("type", StringSerializer.descriptor)
                val sealedClassSerializer = captured as SealedClassSerializer<*>
                // For a base class named Payment the serial name becomes
                // kotlinx.serialization.Sealed<Payment>; if simpleName is null, the text reads
                // Sealed<null>.
                val serialName = "kotlinx.serialization.Sealed<" + sealedClassSerializer.baseClass.simpleName + ">"

                // The value element is contextual and has no type-parameter descriptors. Its
                // builder action is a SealedClassSerializer lambda with id 0 over the same
                // serializer.
                builder.element(
                    "value",
                    buildSerialDescriptor(
                        serialName,
                        SerialKind.CONTEXTUAL,
                        arrayOf<SerialDescriptor>(),
                        `SealedClassSerializer$$ExternalSyntheticLambda2`(0, sealedClassSerializer)
                    )
                )
                builder.annotations = sealedClassSerializer._annotations
                // Unit is returned explicitly because this block runs as a Function1 whose result
                // type is Any?.
                Unit
            }
        }
    }
}
