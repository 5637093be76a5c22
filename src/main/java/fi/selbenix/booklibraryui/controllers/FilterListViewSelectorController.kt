package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import java.util.UUID

/**
 * A filter selector that shows the filters as a list screen (FilterSelectorFragment). The screen
 * hands the picked filter back through [selections] under this selector's UUID; it is taken over
 * when the opener checks its selection again.
 */
class FilterListViewSelectorController(
    private val selectionListener: FilterSelector.SelectionListener,
    private val filters: List<Filter>,
    currentFilter: Filter? = null,
) : FilterSelector {
    private val selectionUuid: UUID = UUID.randomUUID()

    override var currentSelection: Filter = currentFilter ?: Filter.ALL
        private set

    fun openSelector() {
        openFragmentInCurrentBookLibraryTab(FilterSelectorFragment.create(filters, selectionUuid, currentSelection))
    }

    override fun verifyCurrentFilterSelection() {
        val selection = selections.remove(selectionUuid) ?: return
        if (selection != currentSelection) {
            currentSelection = selection
            selectionListener.onSelectionDidChange(selection)
        }
    }

    companion object {
        val selections: MutableMap<UUID, Filter> = mutableMapOf()
    }
}
