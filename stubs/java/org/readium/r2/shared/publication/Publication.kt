// Stand-in for the Readium toolkit (not served by any registry): a publication's manifest, links and reading locations.
package org.readium.r2.shared.publication

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource

/** A link to a resource of the publication, with nested links for a table of contents. */
class Link(
    val href: Url,
    val mediaType: MediaType? = null,
    val title: String? = null,
    val children: List<Link> = emptyList(),
) {
    fun url(): Url = href
}

/** What the package document says: title, reading order (spine), resources and table of contents. */
class Manifest(
    val metadata: Metadata,
    val readingOrder: List<Link>,
    val resources: List<Link> = emptyList(),
    val tableOfContents: List<Link> = emptyList(),
) {
    class Metadata(val title: String?, val identifier: String? = null, val languages: List<String> = emptyList())

    /** The reading order or resource link of [href], the fragment left aside. */
    fun linkWithHref(href: Url): Link? =
        (readingOrder + resources).firstOrNull { it.href.isEquivalent(href) }
}

/** An opened publication: its manifest and the container holding its resources. */
class Publication(val manifest: Manifest, private val container: Container<Resource>) {
    val metadata: Manifest.Metadata get() = manifest.metadata
    val readingOrder: List<Link> get() = manifest.readingOrder
    val tableOfContents: List<Link> get() = manifest.tableOfContents

    /** The resource [link] points to; null when the container does not hold it. */
    fun get(link: Link): Resource? = container[link.href.removeFragment()]

    /** A locator at the start of [link]'s resource (or at its fragment); null when it is no resource of this publication. */
    fun locatorFromLink(link: Link): Locator? {
        val resourceUrl = link.href.removeFragment()
        val resource = manifest.linkWithHref(resourceUrl) ?: return null
        val fragment = link.href.fragment
        val index = readingOrder.indexOfFirst { it.href.isEquivalent(resourceUrl) }
        return Locator(
            href = resource.href,
            type = resource.mediaType ?: MediaType.XHTML,
            title = resource.title ?: link.title,
            locations = Locator.Locations(
                fragments = listOfNotNull(fragment),
                progression = if (fragment == null) 0.0 else null,
                totalProgression = if (index >= 0 && fragment == null) index.toDouble() / readingOrder.size else null,
            ),
        )
    }

    fun close() = container.close()
}

/** A location in a publication: a resource and a position in it. Kept as JSON. */
data class Locator(
    val href: Url,
    val type: MediaType,
    val title: String? = null,
    val locations: Locations = Locations(),
) : Parcelable {
    data class Locations(
        val fragments: List<String> = emptyList(),
        val progression: Double? = null,
        val position: Int? = null,
        val totalProgression: Double? = null,
    )

    fun toJSON(): JSONObject = JSONObject().apply {
        put("href", href.toString())
        put("type", type.toString())
        title?.let { put("title", it) }
        put("locations", JSONObject().apply {
            if (locations.fragments.isNotEmpty()) put("fragments", JSONArray(locations.fragments))
            locations.progression?.let { put("progression", it) }
            locations.position?.let { put("position", it) }
            locations.totalProgression?.let { put("totalProgression", it) }
        })
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(toJSON().toString())
    }

    companion object CREATOR : Parcelable.Creator<Locator> {
        /** The locator of [json]; null when it has no valid href or type. */
        fun fromJSON(json: JSONObject?): Locator? {
            json ?: return null
            val href = Url(json.optString("href")) ?: return null
            val type = json.optString("type").takeIf { it.isNotEmpty() } ?: return null
            val locations = json.optJSONObject("locations")
            fun double(name: String): Double? = locations?.takeIf { it.has(name) }?.getDouble(name)
            return Locator(
                href = href,
                type = MediaType(type),
                title = json.optString("title").takeIf { json.has("title") },
                locations = Locations(
                    fragments = locations?.optJSONArray("fragments")?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty(),
                    progression = double("progression"),
                    position = locations?.takeIf { it.has("position") }?.getInt("position"),
                    totalProgression = double("totalProgression"),
                ),
            )
        }

        override fun createFromParcel(parcel: Parcel): Locator = fromJSON(JSONObject(parcel.readString()!!))!!

        override fun newArray(size: Int): Array<Locator?> = arrayOfNulls(size)
    }
}
