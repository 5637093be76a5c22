/*
 * Sealed ad type: Dynamic carries only a flight, while Static adds an optional ad ID and a
 * container file. @RawValue fields are written with Parcel.writeValue.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcelable

import fi.selbenix.ads.SlotAdFlight

import java.io.File

import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

sealed class EditionsAd : Parcelable {

    @Parcelize
    data class Dynamic(val slotAdFlight: @RawValue SlotAdFlight) : EditionsAd()

    @Parcelize
    data class Static constructor(
        val adId: String?,
        val containerPath: File,
        val slotAdFlight: @RawValue SlotAdFlight?,
    ) : EditionsAd() {

        init {
            // Throws IllegalArgumentException when both values are null, also when rebuilt from a
            // Parcel.
            require(adId != null || slotAdFlight != null) {
                "Ad ID and SlotAdFlight can't be both null"
            }
        }
    }
}
