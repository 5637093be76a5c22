/*
 * Holds settings mapped from JSON by Gson: a function asset name, an optional timeout and a list
 * of URLs. It is also Parcelable, and writeToParcel and createFromParcel walk the fields in the
 * same order.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.net.URL

public data class NewsFeedMergeConfiguration(
    @SerializedName("function_asset")
    public val functionAsset: String,
    @SerializedName("timeout")
    public val _timeout: Int?,
    @SerializedName("urls")
    public val urls: List<URL>,
) : Parcelable {
    // Falls back to 5 when no timeout is configured.
    public val timeout: Int
        get() = _timeout ?: 5

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(functionAsset)
        // The nullable timeout is written as a presence flag, followed by the value only when
        // present. For example, null is written as [0] and 30 as [1, 30].
        if (_timeout == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(_timeout)
        }
        // The list is written as its size followed by each URL in Java-serialized form. The reader
        // reads the size, then that many entries, and casts each one to URL.
        dest.writeInt(urls.size)
        for (element in urls) {
            dest.writeSerializable(element)
        }
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<NewsFeedMergeConfiguration> =
            object : Parcelable.Creator<NewsFeedMergeConfiguration> {
                // The flag is read before the optional timeout int, and the list count before its
                // elements, matching the write order.
                override fun createFromParcel(parcel: Parcel): NewsFeedMergeConfiguration =
                    NewsFeedMergeConfiguration(
                        functionAsset = requireNotNull(parcel.readString()),
                        _timeout = if (parcel.readInt() == 0) null else parcel.readInt(),
                        urls = (0 until parcel.readInt()).map { parcel.readSerializable() as URL },
                    )

                override fun newArray(size: Int): Array<NewsFeedMergeConfiguration?> = arrayOfNulls(size)
            }
    }
}
