package fi.selbenix.booklibraryui.controllers;

@SuppressWarnings("UnnecessaryInterfaceModifier")
public interface FilterSelector {

    /**
     * Allows components to listen for selection changes
     */
    public interface SelectionListener {
        /**
         * Receives the filter that is now selected.
         */
        void onSelectionDidChange(Filter filter);
    }

    /**
     * Get the current selection
     * @return Filter
     */
    Filter getCurrentSelection();

    void verifyCurrentFilterSelection();
}
