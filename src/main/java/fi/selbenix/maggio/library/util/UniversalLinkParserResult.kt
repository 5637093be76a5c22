/*
 * Lists the link kinds the parser can report, with None for no match. SectionFrontUrl alone is
 * Parcelable. writeToParcel writes path, then the entry count, then key and value pairs, and
 * Creator reads them back in that same order, so the two must change together.
 */
package fi.selbenix.maggio.library.util

import android.os.Parcel
import android.os.Parcelable
import androidx.core.net.toUri

internal sealed class UniversalLinkParserResult {
    object None: UniversalLinkParserResult()
    sealed class Edition: UniversalLinkParserResult() {
        data class Id(val id: String, val page: Int) : Edition()
        data class Title(val title: String, val productTag: String, val page: Int) : Edition()
    }
    class Article(val id: String): UniversalLinkParserResult()
    class SectionFront(val tabId: String): UniversalLinkParserResult()
    class SectionFrontUrl(val path: String, val params: Map<String, Any>): UniversalLinkParserResult(), Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(path)
            parcel.writeInt(params.size)
            val iterator = params.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                parcel.writeString(next.key)
                parcel.writeValue(next.value)
            }
        }

        override fun describeContents(): Int = 0

        /**
         * With a base, path is appended as already encoded. Without one, path alone is parsed.
         * Each param is added via toString, so a page value of 2.0 gives page=2.0.
         */
        fun urlWithBase(base: String?): String {
            val uri = base?.toUri()?.buildUpon()?.appendEncodedPath(path) ?: path.toUri().buildUpon()
            params.forEach { (key, value) ->
                uri.appendQueryParameter(
                    key,
                    value.toString(),
                )
            }
            return uri.build().toString()
        }

        class Creator : Parcelable.Creator<SectionFrontUrl> {
            override fun createFromParcel(parcel: Parcel): SectionFrontUrl {
                val path = parcel.readString()!!
                val count = parcel.readInt()
                // LinkedHashMap keeps the params in the order they were written.
                val params = LinkedHashMap<String?, Any?>(count)
                repeat(count) {
                    params[parcel.readString()] = parcel.readValue(SectionFrontUrl::class.java.classLoader)
                }
                @Suppress("UNCHECKED_CAST")
                return SectionFrontUrl(path, params as Map<String, Any>)
            }

            override fun newArray(size: Int): Array<SectionFrontUrl?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SectionFrontUrl> = Creator()
        }
    }
    class SectionAsset(val name: String): UniversalLinkParserResult()
}
