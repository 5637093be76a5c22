/*
 * Makes a model item's UUID parcelable: writeToParcel stores it as a Serializable, and Android
 * finds the static CREATOR field by name to rebuild it.
 */
package fi.selbenix.editions.reader.editions.compose

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class Position(val modelItemId: UUID): Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(modelItemId)
    }

    class Creator : Parcelable.Creator<Position> {
        /**
         * Reads back the single Serializable that writeToParcel wrote, and casts it to UUID.
         */
        override fun createFromParcel(parcel: Parcel): Position = Position(parcel.readSerializable() as UUID)
        override fun newArray(size: Int): Array<Position?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Position> = Position.Creator()
    }
}
