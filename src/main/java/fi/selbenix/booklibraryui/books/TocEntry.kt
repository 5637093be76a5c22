package fi.selbenix.booklibraryui.books

/** An entry of a book's table of contents: its title, where it points and its sub-entries. */
class TocEntry(
    val name: String,
    val positionMarker: PositionMarker,
    val targetIdentifier: String,
    val children: List<TocEntry>,
)
