/*
 * Boxes a possibly null value so that absence can be passed around as a value.
 */
package fi.selbenix.common

data class Optional<T : Any> (
        val value: T?
) {
    val hasValue = value != null

    companion object {
        fun <T : Any> empty() = Optional<T>(null)
    }
}
