/*
 * Carries one edition page's metadata, including its sizes, file paths, an optional crossword
 * model and optional links, and makes it Parcelable so it can be passed between Android
 * components. The parcel constructor reads fields in exactly the order writeToParcel writes them,
 * so any field that is added or reordered must change in both places. The companion CREATOR is
 * what the platform uses to rebuild a Page from a parcel through that constructor.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel
import java.util.UUID

data class Page(

    /**
     * A unique id to identify the page.
     */
    val id: UUID,

    /**
     * The page number.
     */
    val pageNumber: Int,

    /**
     * An optional title
     */
    val title: String?,

    /**
     * An optional kicker
     */
    val kicker: String?,

    /**
     * A string for analytics purposes
     */
    val analyticsId: String,

    /**
     * Size of the page.
     */
    val size: IntSize,

    /**
     * Original size of the page.
     */
    val originalSize: IntSize,

    /**
     * The file paths of the page.
     */
    val paths: EditionPageFilePaths,

    /**
     * True if no ads should be placed after this page
     */
    val noAdsAfter: Boolean,

    val crosswordsModel: CrosswordsPageModel?,

    /**
     * Links that may appear on the page
     */
    val links: List<EditionsLink>?,
) : Parcelable {

    /**
     * The !! on id, analyticsId and paths throws if the parcel holds null there. The EditionsLink
     * creator is fetched by reflection from its static CREATOR field, and an
     * IllegalArgumentException is thrown if that value is not a Parcelable.Creator. A null array
     * written for links comes back as null links, not an empty list.
     */
    constructor(parcel: Parcel) : this(
        id = UUID.fromString(parcel.readString()!!),
        pageNumber = parcel.readInt(),
        title = parcel.readString(),
        kicker = parcel.readString(),
        analyticsId = parcel.readString()!!,
        size = IntSize(width = parcel.readInt(), height = parcel.readInt()),
        originalSize = IntSize(width = parcel.readInt(), height = parcel.readInt()),
        paths = parcel.readParcelable(
            EditionPageFilePaths::class.java.classLoader,
        )!!,
        noAdsAfter = parcel.readInt() != 0,
        crosswordsModel = parcel.readParcelable(CrosswordsPageModel::class.java.classLoader),
        links = parcel.createTypedArray(
            EditionsLink::class.java
                    .getDeclaredField("CREATOR")
                    .get(null) as? Parcelable.Creator<EditionsLink>
                    ?: throw IllegalArgumentException(
                        "Could not access CREATOR field in class ${EditionsLink::class.simpleName}"
                    )
        )?.toList()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id.toString())
        parcel.writeInt(pageNumber)
        parcel.writeString(title)
        parcel.writeString(kicker)
        parcel.writeString(analyticsId)
        parcel.writeInt(size.width)
        parcel.writeInt(size.height)
        parcel.writeInt(originalSize.width)
        parcel.writeInt(originalSize.height)
        parcel.writeParcelable(paths, flags)
        // Stored as an int, 1 or 0; the reader treats any nonzero value as true.
        parcel.writeInt(if (noAdsAfter) 1 else 0)
        parcel.writeParcelable(crosswordsModel, flags)
        // A null links list writes a null array, which createTypedArray reads back as null.
        parcel.writeTypedArray(links?.toTypedArray(), flags)
    }

    companion object CREATOR : Parcelable.Creator<Page> {
        override fun createFromParcel(parcel: Parcel): Page {
            return Page(parcel)
        }

        override fun newArray(size: Int): Array<Page?> {
            return arrayOfNulls(size)
        }
    }
}
