package fi.selbenix.booklibraryui.controllers

interface FilterSelector {

    /**
     * Allows components to listen for selection changes
     */
    fun interface SelectionListener {
        /**
         * Receives the filter that is now selected.
         */
        fun onSelectionDidChange(filter: Filter)
    }

    /**
     * Get the current selection
     * @return Filter
     */
    val currentSelection: Filter

    fun verifyCurrentFilterSelection()
}
