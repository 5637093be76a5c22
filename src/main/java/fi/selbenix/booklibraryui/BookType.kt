package fi.selbenix.booklibraryui

/**
 * Each concrete kind is a single object, so it can be compared by reference or with equals.
 */
sealed interface BookType {
    data object Audio : BookType

    /**
     * Text covers Edition, Epub and Epub3; the value `BookType.Text` itself (its companion, also
     * named Other) stands for any text format.
     */
    sealed interface Text : BookType {
        companion object Other : Text {
            override fun toString(): String = "Text"
        }

        data object Edition : Text
        data object Epub : Text
        data object Epub3 : Text
    }
}
