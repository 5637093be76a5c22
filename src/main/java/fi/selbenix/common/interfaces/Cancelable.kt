/*
 * A single-method interface, so a Kotlin lambda can serve as a cancel action.
 */
package fi.selbenix.common.interfaces

fun interface Cancelable {
    fun cancel()
}
