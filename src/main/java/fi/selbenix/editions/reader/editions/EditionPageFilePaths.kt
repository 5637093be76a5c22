/*
 * Ties one edition page's thumbnail, mdf, bitmap store and text store paths to the IssueFileSource
 * that opens them, and passes all five across a Parcel by hand. writeToParcel and createFromParcel
 * must keep the same order: source, thumbnail, mdf, bitmap store, text store.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.editions.reader.model.IssueFileSource

import java.io.InputStream
import kotlinx.parcelize.parcelableCreator

data class EditionPageFilePaths(
    val fileSource: IssueFileSource,
    val thumbnailPath: String,
    val mdfPath: String,
    val bitmapStorePath: String,
    val textStorePath: String,
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The source is written inline with no class name in front of it, so the reader must
        // rebuild it with IssueFileSource's own creator.
        fileSource.writeToParcel(parcel, flags)
        parcel.writeString(thumbnailPath)
        parcel.writeString(mdfPath)
        parcel.writeString(bitmapStorePath)
        parcel.writeString(textStorePath)
    }

    /**
     * Each stream getter passes its path to fileSource.fileStream and may return null.
     */
    fun bitmapStoreStream(): InputStream? = fileSource.fileStream(bitmapStorePath)

    fun mdfStream(): InputStream? = fileSource.fileStream(mdfPath)

    fun textStoreStream(): InputStream? = fileSource.fileStream(textStorePath)

    fun thumbnailStream(): InputStream? = fileSource.fileStream(thumbnailPath)

    companion object CREATOR : Parcelable.Creator<EditionPageFilePaths> {

        // A null string read here throws NullPointerException.
        override fun createFromParcel(parcel: Parcel): EditionPageFilePaths {
            return EditionPageFilePaths(
                parcelableCreator<IssueFileSource>().createFromParcel(parcel),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<EditionPageFilePaths?> = arrayOfNulls(size)
    }
}
