/*
 * Holds a news asset's remote URL and local file name, filled from JSON by Gson and passed between
 * Android components as a Parcelable.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsAsset(
    @SerializedName("remote_url")
    val url: String,

    @SerializedName("local_name")
    val localName: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(url)
            writeString(localName)
        }
    }

    companion object CREATOR : Parcelable.Creator<NewsAsset> {
        /**
         * Reads the fields in the order writeToParcel wrote them: url, then localName.
         */
        override fun createFromParcel(source: Parcel): NewsAsset {
            return source.run {
                NewsAsset(
                    url = readString()!!,
                    localName = readString()!!
                )
            }
        }

        override fun newArray(size: Int): Array<NewsAsset?> {
            return arrayOfNulls(size)
        }
    }
}
