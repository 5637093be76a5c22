/*
 * Models a colour as either a string-list reference or a ColorVariants value, and asRef and
 * asValue return that case or null.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ColorVariantsOrReference {
    val asRef: Ref? get() = this as? Ref
    val asValue: Value? get() = this as? Value

    data class Ref(
        val reference: List<String>,
    ) : ColorVariantsOrReference()

    data class Value(
        val variants: ColorVariants,
    ) : ColorVariantsOrReference()
}
