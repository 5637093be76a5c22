/*
 * Exposes only the list's size under count; every other name has no value.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceCollectionWrapper(
    val collection: List<Any?>
) : EvaluationNamespace {

    override fun get(name: String): Any? {
        val count = "count"
        return when (name) {
            count -> collection.size
            else -> null
        }
    }
}
