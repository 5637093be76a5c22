package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The point of the list image to keep in view when it is cropped, in unit coordinates.
 */
data class NewsThumbnailCrop(
    @SerializedName("center_x")
    val centerX: Float,
    @SerializedName("center_y")
    val centerY: Float,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(centerX)
        dest.writeFloat(centerY)
    }

    companion object CREATOR : Parcelable.Creator<NewsThumbnailCrop> {
        override fun createFromParcel(source: Parcel): NewsThumbnailCrop =
            NewsThumbnailCrop(source.readFloat(), source.readFloat())

        override fun newArray(size: Int): Array<NewsThumbnailCrop?> = arrayOfNulls(size)
    }
}
