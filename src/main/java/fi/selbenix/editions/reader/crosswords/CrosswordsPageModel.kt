/*
 * Holds the crosswords of one page, filled by Gson from the "crosswords" key, and carries them
 * through a Parcel. writeToParcel writes the list size and then each crossword in order, and
 * CREATOR reads them back in that same order.
 */
package fi.selbenix.editions.reader.crosswords

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class CrosswordsPageModel(
    @SerializedName("crosswords") val crosswords: ArrayList<CrosswordsModel>
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(crosswords.size)
        crosswords.forEach { it.writeToParcel(dest, flags) }
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<CrosswordsPageModel> {
            override fun createFromParcel(p: Parcel): CrosswordsPageModel {
                val size = p.readInt()
                // The size read first sets both the list capacity and how many crosswords are
                // read, so a size of zero gives an empty list.
                return CrosswordsPageModel(ArrayList<CrosswordsModel>(size).apply {
                    (0 until size).forEach {
                        add(CrosswordsModel.CREATOR.createFromParcel(p))
                    }
                })
            }

            override fun newArray(size: Int): Array<CrosswordsPageModel?> {
                return kotlin.arrayOfNulls(size)
            }
        }
    }
}
