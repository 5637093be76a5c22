/*
 * Image metadata read from JSON by Gson through the serialized names and passed between Android
 * components as a Parcelable. writeToParcel writes the blur hash, then center and size through
 * their own writeToParcel. Creator reads them back in that same order, so the two must change
 * together.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Contains metadata properties for an image.
 */
data class ArticleImageMetadata(
    @SerializedName("blurHash") val blurHash: String,
    @SerializedName("centerPoint") val center: Center,
    @SerializedName("imageSize")val size: Size,
) : Parcelable {

    class Creator : Parcelable.Creator<ArticleImageMetadata> {
        /**
         * A null blur hash read from the parcel throws here, because the property is non-null.
         */
        override fun createFromParcel(parcel: Parcel) =
            ArticleImageMetadata(
                parcel.readString()!!,
                Center.CREATOR.createFromParcel(parcel),
                Size.CREATOR.createFromParcel(parcel)
            )

        override fun newArray(size: Int) = arrayOfNulls<ArticleImageMetadata>(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(blurHash)
        center.writeToParcel(dest, flags)
        size.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        @Suppress("unused")
        val CREATOR: Parcelable.Creator<ArticleImageMetadata> = Creator()
    }
}
