/*
 * Holds one edition with its ordered list of spreads and derives reader values from them: ad-free
 * spread lists, the flat list of content ids, page size and aspect ratios. Page size comes from
 * the first Cover spread and falls back to a fixed 650 by 1000 size when there is none. invalidate
 * walks the spreads and, for each static ad that has a slot ad flight, calls that flight's
 * invalidate through reflection, logging failures instead of throwing them. Parceling writes the
 * edition, then the spread count, then each spread, and CREATOR reads them back in that same
 * order.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable

import androidx.compose.ui.unit.IntSize

import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.Log

import java.lang.reflect.Method
import java.util.UUID

public data class EditionsReaderModel(
    public val edition: LegacyEdition,
    public val spreads: List<EditionsSpreadModel>,
) : Parcelable {

    /**
     * Computed once at construction, like the two fields below, so all three match the spreads
     * list passed in.
     */
    public val numSpreads: Int = spreads.size

    /**
     * Keeps every spread except Ad ones, in their original order.
     */
    public val spreadsWithoutAds: List<EditionsSpreadModel> = spreads.filterNot { it.isAd }

    public val numSpreadsWithoutAds: Int = spreadsWithoutAds.size

    // SlotAdFlight.invalidate is not accessible, so it is called through reflection

    private val invalidateSlotAdFlightMethod: Method
        /**
         * Looks the method up again on every access and throws NoSuchMethodException if
         * SlotAdFlight declares no no-argument invalidate.
         */
        @Throws(NoSuchMethodException::class)
        get() {
            val method = SlotAdFlight::class.java.getDeclaredMethod("invalidate")

            return method
        }

    private fun invalidateSlotAdFlight(slotAdFlight: SlotAdFlight) {
        // Any failure, including a missing method or an exception thrown inside invoke, is logged
        // and swallowed, so one ad cannot stop invalidate from reaching the rest.
        try {
            val method = invalidateSlotAdFlightMethod
            // Needed because the method is not public; without it, invoke fails with
            // IllegalAccessException.
            method.setAccessible(true)
            method.invoke(slotAdFlight)
        } catch (e: Exception) {
            Log.error(e)
        }

    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        edition.writeToParcel(dest, flags)
        // The count tells createFromParcel how many spreads to read back.
        dest.writeInt(spreads.size)
        for (spread in spreads) {
            dest.writeParcelable(spread, flags)
        }
    }

    public val contentIds: List<UUID>
        get() {
            val contentIds = ArrayList<UUID>()
            // Concatenates in spread order, so a Spread adds its left then right page id and an Ad
            // spread adds its own spread id.
            for (spread in spreads) {
                contentIds.addAll(spread.contentIds)
            }
            return contentIds
        }

    public val originalPageSize: IntSize
        get() {
            // Takes the first Cover anywhere in the list, which need not be the first spread.
            val firstPage = spreads.filterIsInstance<EditionsSpreadModel.Cover>().firstOrNull() ?: return IntSize(650, 1000)
            return firstPage.page.originalSize
        }

    public val pageSize: IntSize
        get() {
            val firstPage = spreads.filterIsInstance<EditionsSpreadModel.Cover>().firstOrNull() ?: return IntSize(650, 1000)
            return firstPage.page.size
        }

    /**
     * Width over height of pageSize; with the 650 by 1000 fallback this is 0.65.
     */
    public val pageAspectRatio: Float
        get() = pageSize.width.toFloat() / pageSize.height

    /**
     * Two pages side by side: 1300 / 1000 = 1.3 for the fallback size.
     */
    public val spreadAspectRatio: Float
        get() = (pageSize.width * 2).toFloat() / pageSize.height

    /**
     * The id of the article's first page, where the table of contents takes the reader.
     */
    public fun pageIdForArticle(article: LegacyArticle): UUID = article.pages.first()

    /**
     * Only static ads with a non-null slot ad flight are touched; dynamic ads and page spreads are
     * skipped.
     */
    public fun invalidate() {
        for (spread in spreads) {
            if (spread is EditionsSpreadModel.Ad) {
                val ad = spread.ad
                if (ad is EditionsAd.Static) {
                    ad.slotAdFlight?.let {
                        invalidateSlotAdFlight(it)
                    }
                }
            }
        }
    }

    /**
     * Compares only edition and spreads; the derived fields follow from spreads, so they need no
     * separate check.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EditionsReaderModel) return false
        if (this.edition != other.edition) return false
        if (this.spreads != other.spreads) return false
        return true
    }

    /**
     * Uses the same two fields as equals, so equal models hash equally.
     */
    public override fun hashCode(): Int {
        var result = this.edition.hashCode()
        result = 31 * result + this.spreads.hashCode()
        return result
    }

    public override fun toString(): String {
        return "EditionsReaderModel(" +
                "edition=" + this.edition + ", spreads=" + this.spreads + ")"
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<EditionsReaderModel> = object : Parcelable.Creator<EditionsReaderModel> {
            override fun createFromParcel(source: Parcel): EditionsReaderModel {
                // Reads must mirror writeToParcel exactly: edition first, then the count, then
                // that many spreads.
                val edition = LegacyEdition.CREATOR.createFromParcel(source)
                val numSpreads = source.readInt()
                val spreads = ArrayList<EditionsSpreadModel>(numSpreads)
                repeat(numSpreads) {
                    // Spread classes load with this class's loader, and a null entry fails here
                    // with a NullPointerException.
                    spreads.add(source.readParcelable<EditionsSpreadModel>(EditionsReaderModel::class.java.classLoader)!!)
                }

                return EditionsReaderModel(edition, spreads)
            }

            override fun newArray(size: Int): Array<EditionsReaderModel?> = arrayOfNulls(size)
        }
    }
}
