package fi.selbenix.editions.reader.crosswords

import fi.selbenix.common.IntSize

/**
 * A sudoku grid of size columns x rows; its boxes take digits.
 */
data class SudokuModel(val size: IntSize)
