/*
 * Holds one grid cell parsed from JSON by Gson: its rectangle, word-boundary flags and indexes of
 * adjacent cells, plus writing to and reading from a Parcel. nextNeighbor and prevNeighbor combine
 * the flag checks with the neighbor lookups to step along a word in one direction, stopping at a
 * word start or end.
 */
package fi.selbenix.editions.reader.crosswords

import android.graphics.RectF
import android.os.Parcel

import com.google.gson.annotations.SerializedName

class CrosswordsBoxModel(
    @SerializedName("id")
    val id: String,

    @SerializedName("b")
    val bounds: ArrayList<Float>,

    @SerializedName("a")
    val active: Boolean,

    @SerializedName("n")
    val neighbors: Map<String, Int>,

    @SerializedName("f")
    val flags: ArrayList<String>?
) {
    /**
     * Assumes bounds has at least four values, passed in order as RectF left, top, right, bottom;
     * fewer values throw IndexOutOfBoundsException.
     */
    fun rect() = RectF(bounds[0], bounds[1], bounds[2], bounds[3])

    /**
     * A null flags list counts as no flags, so each word-boundary check then returns false.
     */
    fun isHorizontalWordEnd() = this.flags?.contains("h_we") ?: false

    fun isVerticalWordEnd() = this.flags?.contains("v_we") ?: false

    fun isVerticalWordStart() = this.flags?.contains("v_ws") ?: false

    fun isHorizontalWordStart() = this.flags?.contains("h_ws") ?: false

    /**
     * The value is an index into the owning CrosswordsModel's boxes list, not a box id; a missing
     * key gives null.
     */
    fun leftNeighbor() = this.neighbors["l"]

    fun rightNeighbor() = this.neighbors["r"]

    fun downNeighbor() = this.neighbors["d"]

    fun upNeighbor() = this.neighbors["u"]

    /**
     * A word end returns null even when a neighbor exists; e.g. a box flagged h_we with an r
     * neighbor gives null for HORIZONTAL.
     */
    fun nextNeighbor(orientation: CrosswordsOrientation) = when (orientation) {
        CrosswordsOrientation.VERTICAL -> if (isVerticalWordEnd()) null else downNeighbor()
        CrosswordsOrientation.HORIZONTAL -> if (isHorizontalWordEnd()) null else rightNeighbor()
    }

    fun prevNeighbor(orientation: CrosswordsOrientation) = when (orientation) {
        CrosswordsOrientation.VERTICAL -> if (isVerticalWordStart()) null else upNeighbor()
        CrosswordsOrientation.HORIZONTAL -> if (isHorizontalWordStart()) null else leftNeighbor()
    }

    /**
     * Fields are written in the exact order readFromParcel reads them; the neighbor map goes as a
     * count followed by key/value pairs.
     */
    fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeFloatArray(bounds.toFloatArray())
        dest.writeInt(if (active) 1 else 0)
        dest.writeInt(neighbors.size)
        neighbors.forEach { (key, value) ->
            dest.writeString(key)
            dest.writeInt(value)
        }
        dest.writeStringList(this.flags)
    }

    companion object {
        /**
         * Reads back in writeToParcel's order, and a LinkedHashMap keeps the neighbor pairs in the
         * order written.
         */
        fun readFromParcel(source: Parcel): CrosswordsBoxModel {
            val id = source.readString()!!
            val bounds = ArrayList(source.createFloatArray()!!.toList())
            val active = source.readInt() != 0
            val neighbors = LinkedHashMap<String, Int>().apply {
                repeat(source.readInt()) { put(source.readString()!!, source.readInt()) }
            }
            return CrosswordsBoxModel(id, bounds, active, neighbors, source.createStringArrayList())
        }
    }
}
