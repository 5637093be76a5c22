package fi.selbenix.common

/**
 * Lists two orientations plus INVALID, a third value distinct from both.
 */
enum class Orientation {
    PORTRAIT,
    LANDSCAPE,
    INVALID,
}
