package fi.selbenix.booklibraryui.model

interface ReadingListHost {
    fun readingList(): ReadingList

    /**
     * Receives the list as it was before the change and after it.
     */
    fun onDidUpdateReadingList(previousList: ReadingList, updatedList: ReadingList)

    fun emptyListPlaceholder(): EmptyListPlaceholderStrings
    fun onEmptyListPlaceholderButtonClicked()

    data class EmptyListPlaceholderStrings(
        val description: String,
        val buttonTitle: String?,
    )
}
