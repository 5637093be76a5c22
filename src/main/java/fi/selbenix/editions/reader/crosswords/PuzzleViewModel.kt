/*
 * Holds the screen state of one crossword or sudoku puzzle over a CrosswordsModel. Only active
 * boxes get a PuzzleBoxViewModel, keyed by box id and remembering their index in model.boxes;
 * updateScale rescales their rects in place. Activating, tapping or unfocusing picks the active
 * box, and highlight then repaints every box: the active one first, then the rest of its word in
 * the current orientation.
 */
package fi.selbenix.editions.reader.crosswords

import android.graphics.Color
import android.graphics.Rect
import android.text.InputType
import kotlin.math.roundToInt

/**
 * The state of one puzzle on screen: its boxes at the current scale, what is typed in them, the
 * active box and the direction of typing. Changes are made in place and the same model returned.
 */
class PuzzleViewModel(private val model: CrosswordsModel, scale: Float) {
    var orientation: CrosswordsOrientation = CrosswordsOrientation.HORIZONTAL
        private set
    var rect: Rect = Rect()
        private set
    val backgroundColor: Int = Color.TRANSPARENT
    /**
     * A model with a sudoku takes digits only; any other takes text with suggestions turned off.
     */
    val inputType: Int =
        if (model.getSudoku() != null) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

    val boxViewModels: Map<String, PuzzleBoxViewModel> =
        model.boxes.withIndex().filter { it.value.active }.associate { (index, box) ->
            box.id to PuzzleBoxViewModel(index, box.id, Rect(), BOX_COLOR, false, "")
        }

    var activeBoxView: PuzzleBoxViewModel? = null
        private set

    init {
        updateScale(scale)
    }

    fun updateScale(scale: Float) {
        // Each edge is scaled and rounded on its own: a left of 10.4 at scale 2 becomes 21.
        rect = model.rect().let { Rect((it.left * scale).roundToInt(), (it.top * scale).roundToInt(), (it.right * scale).roundToInt(), (it.bottom * scale).roundToInt()) }
        boxViewModels.values.forEach { box ->
            val bounds = model.boxes[box.idx].rect()
            box.rect.set((bounds.left * scale).roundToInt(), (bounds.top * scale).roundToInt(), (bounds.right * scale).roundToInt(), (bounds.bottom * scale).roundToInt())
        }
    }

    fun modelWithBoxActivated(id: String): PuzzleViewModel {
        // An id that is not an active box leaves no active box, so highlight clears all focus.
        activeBoxView = boxViewModels[id]
        highlight()
        return this
    }

    /**
     * A tap on the active box turns the typing direction; a tap on another box activates it.
     */
    fun modelWithBoxTapped(id: String): PuzzleViewModel {
        if (activeBoxView?.id == id) {
            orientation = orientation.toggled()
        }
        return modelWithBoxActivated(id)
    }

    fun modelWithCharChange(id: String, char: String): PuzzleViewModel {
        boxViewModels[id]?.char = char
        return this
    }

    fun modelWithNoFocus(): PuzzleViewModel {
        activeBoxView = null
        highlight()
        return this
    }

    fun setFillState(state: Map<String, String>) {
        state.forEach { (id, char) -> boxViewModels[id]?.char = char }
    }

    /**
     * Empty boxes are left out, so the map holds only typed answers, in the shape setFillState
     * reads back.
     */
    fun fillState(): Map<String, String> = boxViewModels.values.filter { it.char.isNotEmpty() }.associate { it.id to it.char }

    private fun highlight() {
        val active = activeBoxView
        val word = if (active == null) emptyList() else model.wordForBox(active.idx, orientation)
        boxViewModels.values.forEach { box ->
            box.hasFocus = box === active
            box.backgroundColor = when {
                // The active box is tested first, so it keeps its own color even when its id is in
                // the word.
                box === active -> ACTIVE_BOX_COLOR
                box.id in word -> WORD_COLOR
                else -> BOX_COLOR
            }
        }
    }

    private companion object {
        const val BOX_COLOR = 0x00000000
        const val WORD_COLOR = 0x4000A0FF
        /**
         * The hex literal is above Int.MAX_VALUE, so Kotlin types it Long; toInt keeps the same 32
         * bits as the ARGB color.
         */
        const val ACTIVE_BOX_COLOR = 0x80FFD000.toInt()
    }
}
