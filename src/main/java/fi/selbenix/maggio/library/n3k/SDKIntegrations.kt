/*
 * Resolves the name blueConic to the optional BlueConic namespace, which may be null.
 */
package fi.selbenix.maggio.library.n3k

class SDKIntegrations(
    val sdkBlueConic: SDKBlueConic?,
) : EvaluationNamespace {
    override operator fun get(name: String): Any? {
        return when (name) {
            "blueConic" -> sdkBlueConic
            else -> null
        }
    }
}
