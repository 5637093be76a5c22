/*
 * Parcelable forms of an edition and its table-of-contents articles, so they can be written to and
 * rebuilt from a Parcel. Each writeToParcel and its CREATOR must keep the same field order and
 * types; pages and articles go as typed lists read back with their element CREATORs.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * The edition as the Compose reader shows it, converted from the issue view model.
 */
class LegacyEdition(
    ID: String,
    val title: String,
    val productName: String,
    val productTag: String,
    val pages: List<Page>,
    val adSlotName: String?,
    val articles: List<LegacyArticle>,
    maximumZoomFactor: Float,
) : Parcelable {
    /**
     * The constructor takes ID and maximumZoomFactor and exposes them as id and maxZoomFactor.
     */
    val id: String = ID
    val maxZoomFactor: Float = maximumZoomFactor

    /**
     * No file descriptors are written, so no content flags are set.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(productName)
        dest.writeString(productTag)
        dest.writeTypedList(pages)
        dest.writeString(adSlotName)
        dest.writeTypedList(articles)
        dest.writeFloat(maxZoomFactor)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LegacyEdition> = object : Parcelable.Creator<LegacyEdition> {
            // Reads in writeToParcel's order; a null string for any non-null field stops with a
            // NullPointerException from !!, while adSlotName alone may be null.
            override fun createFromParcel(source: Parcel): LegacyEdition =
                LegacyEdition(
                    ID = source.readString()!!,
                    title = source.readString()!!,
                    productName = source.readString()!!,
                    productTag = source.readString()!!,
                    pages = source.createTypedArrayList(Page.CREATOR)!!,
                    adSlotName = source.readString(),
                    articles = source.createTypedArrayList(LegacyArticle.CREATOR)!!,
                    maximumZoomFactor = source.readFloat(),
                )

            override fun newArray(size: Int): Array<LegacyEdition?> = arrayOfNulls(size)
        }
    }
}

/**
 * An entry of the Compose reader's table of contents; toshi is the number of its first page as
 * shown, pages the ids of its pages.
 */
class LegacyArticle(
    val title: String?,
    val author: String?,
    val kicker: String?,
    val shortDescription: String?,
    val pages: List<UUID>,
    val toshi: String,
) : Parcelable {
    /**
     * The same value as toshi under another name.
     */
    val pageNumber: String get() = toshi

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(author)
        dest.writeString(kicker)
        dest.writeString(shortDescription)
        // UUIDs go as their string form and are parsed back with UUID.fromString in
        // createFromParcel.
        dest.writeStringList(pages.map { it.toString() })
        dest.writeString(toshi)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LegacyArticle> = object : Parcelable.Creator<LegacyArticle> {
            // Mirrors writeToParcel: four nullable strings, the page id strings, then toshi, which
            // must be non-null.
            override fun createFromParcel(source: Parcel): LegacyArticle =
                LegacyArticle(
                    title = source.readString(),
                    author = source.readString(),
                    kicker = source.readString(),
                    shortDescription = source.readString(),
                    pages = source.createStringArrayList()!!.map { UUID.fromString(it) },
                    toshi = source.readString()!!,
                )

            override fun newArray(size: Int): Array<LegacyArticle?> = arrayOfNulls(size)
        }
    }
}
