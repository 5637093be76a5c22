package fi.selbenix.booklibraryui.model

interface ReadingListHost {
    fun readingList(): ReadingList?

    /**
     * Receives the list after the change and as it was before it.
     */
    fun onDidUpdateReadingList(newReadingList: ReadingList, oldReadingList: ReadingList?)

    fun emptyListPlaceholder(): EmptyListPlaceholderStrings?
    fun onEmptyListPlaceholderButtonClicked()

    data class EmptyListPlaceholderStrings(
        val description: String,
        val buttonTitle: String?,
    )
}
