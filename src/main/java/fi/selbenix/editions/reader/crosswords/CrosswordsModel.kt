/*
 * Holds a puzzle's bounds, coordinate space name and cell boxes parsed from JSON by Gson. It
 * implements Parcelable by writing its own fields and handing each box to CrosswordsBoxModel's
 * parcel methods. An optional size string marks the puzzle as a sudoku, which turns off word
 * lookup. For other puzzles, wordForBox follows each box's neighbor indexes forward and back to
 * gather the ids of the whole word.
 */
package fi.selbenix.editions.reader.crosswords

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.IntSize

class CrosswordsModel(
    @SerializedName("id")
    val id: String,

    @SerializedName("bounds")
    val bounds: ArrayList<Float>,

    @SerializedName("coordinate_space")
    val coordinateSpace: String,
    
    @SerializedName("boxes")
    val boxes: ArrayList<CrosswordsBoxModel>,

    @SerializedName("sudoku")
    private val _sudoku: String?
) : Parcelable {
    fun rect() = RectF(bounds[0], bounds[1], bounds[2], bounds[3])

    /**
     * The string is re-parsed on every call by splitting on "x", e.g. "9x9" gives IntSize(9, 9); a
     * different part count or a non-integer part gives null rather than an exception.
     */
    fun getSudoku(): SudokuModel? {
        val sudoku = this._sudoku ?: return null
        return try {
            val list = sudoku.split("x")
            if (list.size != 2)
                return null

            val size = IntSize(list.firstOrNull()!!.toInt(), list.lastOrNull()!!.toInt())
            SudokuModel(size)
        } catch (e: Exception) { null }
    }

    /**
     * id is an index into boxes, and an out-of-range value throws. The result holds the chosen box
     * first, then the boxes after it in order, then the boxes before it walking backwards, so it
     * is not in reading order; e.g. the middle box of a three-box word gives middle, last, first.
     */
    fun wordForBox(id: Int, orientation: CrosswordsOrientation): ArrayList<String> {
        val wordBoxIds = ArrayList<String>()

        val thisBox = boxes[id]
        wordBoxIds.add(thisBox.id)

        // sudoku has no word handling, so only the box itself is returned
        if (getSudoku() != null)
            return wordBoxIds

        var nextId = thisBox.nextNeighbor(orientation)
        while (nextId != null) {
            val nextBox = boxes[nextId]
            wordBoxIds.add(nextBox.id)

            nextId = nextBox.nextNeighbor(orientation)
        }

        var prevId = thisBox.prevNeighbor(orientation)
        while (prevId != null) {
            val prevBox = boxes[prevId]
            wordBoxIds.add(prevBox.id)

            prevId = prevBox.prevNeighbor(orientation)
        }

        return wordBoxIds
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeFloatArray(bounds.toFloatArray())
        dest.writeString(coordinateSpace)
        // Boxes go as a count and then each box, which the repeat loop in createFromParcel relies
        // on; field order in both methods must stay the same.
        dest.writeInt(boxes.size)
        boxes.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(_sudoku)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CrosswordsModel> {
            override fun createFromParcel(source: Parcel): CrosswordsModel {
                val id = source.readString()!!
                val bounds = ArrayList(source.createFloatArray()!!.toList())
                val coordinateSpace = source.readString()!!
                val boxes = ArrayList<CrosswordsBoxModel>().apply {
                    repeat(source.readInt()) { add(CrosswordsBoxModel.readFromParcel(source)) }
                }
                // A null sudoku string round-trips as null, so getSudoku still returns null after
                // unparcelling.
                return CrosswordsModel(id, bounds, coordinateSpace, boxes, source.readString())
            }

            override fun newArray(size: Int): Array<CrosswordsModel?> = arrayOfNulls(size)
        }
    }
}
