/*
 * Binds a radio group of two or three buttons to a list of library filters. Buttons map in order
 * to filters[0], filters[1] and, when present, filters[2]. The init block labels the middle
 * button, selects the button for the starting filter and passes the buttons to a
 * SegmentedControlController, whose click callback goes through changeSelection to the listener.
 * When the group is a SegmentedGroup, its tint follows ColorProvider updates until onDestroyView
 * disposes that subscription.
 */
package fi.selbenix.booklibraryui.controllers

import android.widget.RadioButton
import android.widget.RadioGroup
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.disposables.Disposable
import info.hoang8f.android.segmented.SegmentedGroup

class FilterRadioGroupSelectorController(
    private val radioGroup: RadioGroup,
    private var selectionListener: FilterSelector.SelectionListener,
    private val filters: List<Filter>,
    currentFilter: Filter? = null
) : FilterSelector {
    /**
     * Defaults to Filter.ALL when no starting filter is given; afterwards only changeSelection and
     * verifyCurrentFilterSelection write it.
     */
    override var currentSelection = currentFilter ?: Filter.ALL
        private set
    private val segmentedControlController: SegmentedControlController
    private var colorUpdateDisposable: Disposable? = null

    init {
        RAssert.assertWithoutBlock(filters.size == 2 || filters.size == 3)
        val allButton = radioGroup.findViewById<RadioButton>(R.id.segmentedControlButtonAllBooks)!!
        val filteredButton = radioGroup.findViewById<RadioButton>(R.id.segmentedControlButtonAllBooksFiltered)!!
        // The middle button gets the currently-reading label only when filters[1] is
        // CURRENTLY_READING; any other second filter gets the audiobooks label.
        filteredButton.text = if (filters[1] == Filter.CURRENTLY_READING) {
            radioGroup.resources.getString(R.string.booklibraryui_segmented_control_library_currently_reading)
        } else {
            radioGroup.resources.getString(R.string.booklibraryui_segmented_control_library_audiobooks)
        }
        // With two filters the downloaded button stays out of the button list, so no click can
        // reach filters[2], which a two-element list does not have.
        val downloadedButton = if (filters.size == 3) {
            radioGroup.findViewById<RadioButton>(R.id.segmentedControlButtonDownloaded)
        } else {
            null
        }
        val buttons = mutableListOf(allButton, filteredButton)
        if (downloadedButton != null) {
            buttons += downloadedButton
        }
        // A filter whose button is absent falls back to allButton: for example, DOWNLOADED with a
        // two-filter list gives a null downloadedButton, and the trailing elvis picks allButton.
        val selectedButton = when (currentSelection) {
            Filter.ALL -> allButton
            Filter.AUDIOBOOKS -> filteredButton
            Filter.CURRENTLY_READING -> filteredButton
            Filter.DOWNLOADED -> downloadedButton
            else -> {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "Assertion failure!" }
                DebugUtils.printStackTrace(Log.Level.ERROR)
                Log.debug { "Unexpected filter in list of filters: $currentSelection" }
                allButton
            }
        } ?: allButton
        segmentedControlController = SegmentedControlController(buttons, selectedButton) {
            when (it) {
                allButton -> changeSelection(filters[0])
                filteredButton -> changeSelection(filters[1])
                downloadedButton -> changeSelection(filters[2])
            }
        }
        if (radioGroup is SegmentedGroup) {
            updateSegmentedGroupColors()
            colorUpdateDisposable = ColorProvider.colorsUpdated
                .subscribeBy { updateSegmentedGroupColors() }
        }
    }

    /**
     * Repeat selections are ignored, so clicking the already selected button does not notify the
     * listener again.
     */
    private fun changeSelection(newSelection: Filter) {
        if (currentSelection != newSelection) {
            currentSelection = newSelection
            selectionListener.onSelectionDidChange(newSelection)
        }
    }

    private fun updateSegmentedGroupColors() {
        (radioGroup as? SegmentedGroup)?.setTintColor(ColorProvider.segmentedControlTintColor)
    }

    fun onDestroyView() {
        colorUpdateDisposable?.dispose()
        colorUpdateDisposable = null
    }

    /**
     * Resyncs state from the view without notifying the listener: the middle button resolves to
     * AUDIOBOOKS if that filter is in the list and to CURRENTLY_READING otherwise, and an unknown
     * id falls back to ALL after the assertion handling.
     */
    override fun verifyCurrentFilterSelection() {
        currentSelection = when (radioGroup.checkedRadioButtonId) {
            R.id.segmentedControlButtonAllBooks -> Filter.ALL
            R.id.segmentedControlButtonAllBooksFiltered -> if (filters.contains(Filter.AUDIOBOOKS)) Filter.AUDIOBOOKS else Filter.CURRENTLY_READING
            R.id.segmentedControlButtonDownloaded -> Filter.DOWNLOADED
            else -> {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "Assertion failure!" }
                DebugUtils.printStackTrace(Log.Level.ERROR)
                Log.debug { "Unknown id" }
                Filter.ALL
            }
        }
    }
}
