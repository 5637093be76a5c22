package fi.selbenix.editions.reader.crosswords

/**
 * The direction a crossword answer is typed in.
 */
enum class CrosswordsOrientation {
    VERTICAL,
    HORIZONTAL,
    ;

    fun toggled(): CrosswordsOrientation = if (this == VERTICAL) HORIZONTAL else VERTICAL
}
