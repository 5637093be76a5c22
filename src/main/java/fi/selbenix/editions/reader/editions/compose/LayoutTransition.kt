package fi.selbenix.editions.reader.editions.compose

/**
 * Defaults describe a finished transition in page mode, without a source layout.
 */
internal data class LayoutTransition(
    val progress: Float = 1f, // from initial to final layout
    val state: State = State.Pages,
    val sourceInfo: LayoutInfo? = null,
) {
    enum class State {
        Pages, // snapping to pages
        Grid, // grid is showing
        Running, // a layout animation is running
    }
}
