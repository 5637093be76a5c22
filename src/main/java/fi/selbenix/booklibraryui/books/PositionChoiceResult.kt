package fi.selbenix.booklibraryui.books

/**
 * The reading position to open, and whether the user was asked to choose it. positionMarker may
 * still be null.
 */
data class PositionChoiceResult(
    val positionMarker: PositionMarker?,
    val didAskUser: Boolean,
)
