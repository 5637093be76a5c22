/*
 * Models one reader slot in an edition: a single Cover or Back page, a two-page Spread, or an Ad.
 * Each variant is parcelled as its page or ad followed by its id, and its CREATOR reads the same
 * fields in the same order, so the id survives a round trip instead of being regenerated.
 * Properties on the sealed base dispatch over the four variants with exhaustive when expressions
 * to give aspect ratio, content ids, ad placement, zoomability, item count and bookmark page.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable

import java.util.UUID

/**
 * Every variant passes its own id here, so the base default is never used; a variant created
 * without an id gets a fresh random one.
 */
public sealed class EditionsSpreadModel(public open val id: UUID = UUID.randomUUID()) : Parcelable {
     class Cover(
        public val page: Page,
        override val id: UUID = UUID.randomUUID(),
    ) : EditionsSpreadModel(id) {


         override fun describeContents(): Int = 0

         override fun writeToParcel(dest: Parcel, flags: Int) {
             dest.writeParcelable(page, flags)
             // The id goes after the page as a Serializable, and createFromParcel casts it back to
             // UUID.
             dest.writeSerializable(id)
         }

         public companion object {
             @JvmField
             public val CREATOR: Parcelable.Creator<Cover> = object : Parcelable.Creator<Cover> {
                 // Arguments are read in writeToParcel order; the Page must be non-null or the !!
                 // throws.
                 override fun createFromParcel(source: Parcel): Cover = Cover(
                     source.readParcelable<Page>(Cover::class.java.classLoader)!!,
                     source.readSerializable() as UUID
                 )

                 override fun newArray(size: Int): Array<Cover?> = arrayOfNulls(size)
             }
         }
     }

     class Spread(
        public val left: Page,
        public val right: Page,
        override val id: UUID = UUID.randomUUID()
    ) : EditionsSpreadModel(id) {


         override fun describeContents(): Int = 0

         override fun writeToParcel(dest: Parcel, flags: Int) {
             dest.writeParcelable(left, flags)
             dest.writeParcelable(right, flags)
             // Order is left, right, id; the reader below must consume them in that order, since
             // Parcel fields carry no names.
             dest.writeSerializable(id)
         }

         public companion object {
             @JvmField
             public val CREATOR: Parcelable.Creator<Spread> = object : Parcelable.Creator<Spread> {
                 override fun createFromParcel(source: Parcel): Spread = Spread(
                     source.readParcelable<Page>(Spread::class.java.classLoader)!!,
                     source.readParcelable<Page>(Spread::class.java.classLoader)!!,
                     source.readSerializable() as UUID
                 )

                 override fun newArray(size: Int): Array<Spread?> = arrayOfNulls(size)
             }
         }
     }

     class Back(
        public val page: Page,
        override val id: UUID = UUID.randomUUID()
    ) : EditionsSpreadModel(id) {


         override fun describeContents(): Int = 0

         override fun writeToParcel(dest: Parcel, flags: Int) {
             dest.writeParcelable(page, flags)
             dest.writeSerializable(id)
         }

         public companion object {
             @JvmField
             public val CREATOR: Parcelable.Creator<Back> = object : Parcelable.Creator<Back> {
                 override fun createFromParcel(source: Parcel): Back = Back(
                     source.readParcelable<Page>(Back::class.java.classLoader)!!,
                     source.readSerializable() as UUID
                 )

                 override fun newArray(size: Int): Array<Back?> = arrayOfNulls(size)
             }
         }
     }

     class Ad(
        public val ad: EditionsAd,
        override val id: UUID = UUID.randomUUID()) : EditionsSpreadModel(id) {


         override fun describeContents(): Int = 0

         override fun writeToParcel(dest: Parcel, flags: Int) {
             dest.writeParcelable(ad, flags)
             dest.writeSerializable(id)
         }

         public companion object {
             @JvmField
             public val CREATOR: Parcelable.Creator<Ad> = object : Parcelable.Creator<Ad> {
                 // The ad is read with Ad's class loader before the id, matching writeToParcel.
                 override fun createFromParcel(source: Parcel): Ad = Ad(
                     source.readParcelable<EditionsAd>(Ad::class.java.classLoader)!!,
                     source.readSerializable() as UUID)

                 override fun newArray(size: Int): Array<Ad?> = arrayOfNulls(size)
             }
         }
     }

    /**
     * Width over height for one slot. For a 650 by 1000 page, Cover or Back gives 0.65 in
     * single-page preview and 1300 / 1000 = 1.3 otherwise. A Spread always doubles its left page's
     * width and ignores the right page's size, and an Ad returns NaN, so callers must handle NaN
     * before dividing by or comparing the result.
     */
    public fun aspectRatio(singlePagePreview: Boolean): Float = when (this) {
        is Cover -> {
            if (singlePagePreview)
                (page.size.width).toFloat() / page.size.height.toFloat()
            else
                (page.size.width * 2).toFloat() / page.size.height.toFloat()
        }
        is Back -> {
            if (singlePagePreview)
                (page.size.width).toFloat() / page.size.height.toFloat()
            else
                (page.size.width * 2).toFloat() / page.size.height.toFloat()
        }
        is Spread -> ((left.size.width * 2).toFloat() / left.size.height.toFloat())
        is Ad -> Float.NaN
    }

    /**
     * Ids of the pages shown; an Ad has no page, so it contributes its own spread id instead.
     */
    public val contentIds: List<UUID>
        get() = when (this) {
            is Cover -> listOf(page.id)
            is Back -> listOf(page.id)
            is Spread -> listOf(left.id, right.id)
            is Ad -> listOf(id)
        }

    /**
     * A Spread reports true if either of its pages does, and an Ad always reports true.
     */
    public val noAdsAfter: Boolean
        get() = when (this) {
            is Cover -> page.noAdsAfter
            is Back -> page.noAdsAfter
            is Spread -> left.noAdsAfter || right.noAdsAfter
            is Ad -> true
        }

    public val isAd: Boolean
        get() = this is Ad

    /**
     * True only for an Ad spread whose ad is the Dynamic variant; any other EditionsAd variant
     * gives false.
     */
    public val isDynamicAd: Boolean
        get() = this is Ad && this.ad is EditionsAd.Dynamic

    /**
     * Every page-based variant is zoomable; only Ad is not.
     */
    public val isZoomable: Boolean
        get () = when (this) {
            is Cover -> true
            is Back -> true
            is Spread -> true
            is Ad -> false
        }

    /**
     * A Spread counts as two items and each other variant as one.
     */
    public val numItems: Int
        get() = when (this) {
            is Cover -> 1
            is Back -> 1
            is Spread -> 2
            is Ad -> 1
        }

    /**
     * A Spread is bookmarked by its left page; an Ad has no page and yields null.
     */
    public val pageForBookmark: Page?
        get() = when (this) {
            is Cover -> page
            is Back -> page
            is Spread -> left
            is Ad -> null
        }
}
