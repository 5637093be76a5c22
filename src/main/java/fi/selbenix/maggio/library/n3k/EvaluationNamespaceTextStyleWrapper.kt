/*
 * Exposes a text style's font info under font, built once on first request; other names have no
 * value.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceTextStyleWrapper(val textStyle: DisplayTextStyle) : EvaluationNamespace {

    val fontInfo by lazy {
        EvaluationNamespaceFontInfoWrapper(textStyle)
    }

    override fun get(name: String): Any? {
        val font = "font"

        return when (name) {
            font -> fontInfo
            else -> null
        }
    }
}
