/*
 * Carries a width and height that JSON supplies under the keys "w" and "h", converts them to an
 * IntSize, and sends them through a Parcel as two ints, with CREATOR exposed as a static field
 * through @JvmField.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.IntSize

data class Size(
    @SerializedName("w") val width: Int,
    @SerializedName("h") val height: Int,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    fun toIntSize(): IntSize {
        return IntSize(width, height)
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        dest.writeInt(width)
        dest.writeInt(height)
    }

    class Creator : Parcelable.Creator<Size> {
        /**
         * Reads width then height, the same order writeToParcel writes them, so the two must
         * change together.
         */
        override fun createFromParcel(parcel: Parcel): Size {
            return Size(
                width = parcel.readInt(),
                height = parcel.readInt(),
            )
        }

        override fun newArray(size: Int): Array<Size?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Size> = Creator()
    }
}
