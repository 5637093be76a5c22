/*
 * Display state of one crossword box: a fixed index, id and rectangle, and a colour, focus flag
 * and character that change in place.
 */
package fi.selbenix.editions.reader.crosswords

import android.graphics.Rect

data class PuzzleBoxViewModel(val idx: Int,
                              val id: String,
                              val rect: Rect,
                              var backgroundColor: Int,
                              var hasFocus: Boolean,
                              var char: String)
