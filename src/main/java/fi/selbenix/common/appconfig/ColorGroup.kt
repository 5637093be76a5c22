/*
 * Pairs a dark-theme and a light-theme color int, picks one by the current theme, and can be
 * passed in a Parcel.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.utils.isDarkModeEnabled

data class ColorGroup(val dark: Int, val light: Int) : Parcelable {

    /**
     * Uses the same color for both themes.
     */
    constructor(lightColor: Int) : this(lightColor, lightColor)

    fun colorForCurrentTheme(context: Context?): Int {
        return if (context == null) {
            light
        } else if (isDarkModeEnabled(context)) {
            dark
        } else {
            light
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes dark then light; CREATOR reads them back in the same order, so the two must stay in
     * step.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(dark)
        parcel.writeInt(light)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ColorGroup> {
            override fun createFromParcel(parcel: Parcel): ColorGroup = ColorGroup(parcel.readInt(), parcel.readInt())

            override fun newArray(size: Int): Array<ColorGroup?> = arrayOfNulls(size)
        }

        /**
         * Foreground is white on dark and black on light; background is the reverse.
         */
        val defaultForeground = ColorGroup(Color.WHITE, Color.BLACK)
        val defaultBackground = ColorGroup(Color.BLACK, Color.WHITE)
        val transparent = ColorGroup(Color.TRANSPARENT)
    }
}
