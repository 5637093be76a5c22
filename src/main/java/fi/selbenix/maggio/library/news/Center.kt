/*
 * Parcelable pair of x and y coordinates, mapped from JSON through Gson.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Center(
    @SerializedName("x")
    val x: Double,
    @SerializedName("y")
    val y: Double
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Writes x and then y; createFromParcel reads the two doubles in the same order, because
     * Kotlin evaluates constructor arguments left to right.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(x)
        dest.writeDouble(y)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Center> {
            override fun createFromParcel(parcel: Parcel): Center {
                return Center(parcel.readDouble(), parcel.readDouble())
            }

            override fun newArray(size: Int): Array<Center?> {
                return arrayOfNulls(size)
            }
        }
    }
}
