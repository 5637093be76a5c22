/*
 * Holds view color mode, scale and bounds; expression lookups see only "width", and every other
 * name yields null.
 */
package fi.selbenix.maggio.library.n3k

data class ViewInfo(
    var colorMode: ColorMode,
    var scale: Double,
    var bounds: LayoutRect,
) : EvaluationNamespace {
    override operator fun get(name: String): Any? {
        if (name == "width") {
            return bounds.width
        }

        return null
    }
}
