/*
 * Wraps the list of ContentPosition entries under a single positions field.
 */
package fi.selbenix.booklibraryui.position

data class ContentPositions(
    val positions: List<ContentPosition>,
)
