/*
 * Carries a playback position as file index, offset within that file and overall progress, and
 * makes it Parcelable; beginning is the all-zero position.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcel
import android.os.Parcelable

data class Position(val fileIndex: Int, val positionInFile: Long, val progress: Double) : Parcelable {

    companion object {

        val beginning: Position = Position(fileIndex = 0, positionInFile = 0, progress = 0.0)

        @JvmField
        val CREATOR: Parcelable.Creator<Position> = object : Parcelable.Creator<Position> {
            override fun createFromParcel(source: Parcel): Position =
                Position(fileIndex = source.readInt(), positionInFile = source.readLong(), progress = source.readDouble())

            override fun newArray(size: Int): Array<Position?> =
                arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Fields are written as Int, Long, Double, and createFromParcel must read them in the same
     * order or values get misread.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(fileIndex)
        dest.writeLong(positionInFile)
        dest.writeDouble(progress)
    }
}
