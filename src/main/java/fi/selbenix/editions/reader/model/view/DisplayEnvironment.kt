package fi.selbenix.editions.reader.model.view

/**
 * The screen the reader lays pages out for, in pixels.
 */
data class DisplayEnvironment(
    val screenWidthPortrait: Int,
    val screenHeightPortrait: Int,
    val screenWidthLandscape: Int,
    val screenHeightLandscape: Int,
    val maxMemory: Long,
    val dpi: Float,
)
