/*
 * Describes optional extra details of a book, read by kotlinx.serialization from keys such as
 * pagecount, is_podcast and published-year that differ from the property names.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.OptionalLenientIntSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The page count is decoded by OptionalLenientIntSerializer rather than the default Int
 * serializer, and the class also implements java.io.Serializable so instances can go through Java
 * serialization too.
 */
@Serializable
data class BookExtraMetadata(val category: String?,
                             val language: String?,
                             @SerialName("pagecount") @Serializable(OptionalLenientIntSerializer::class) val pageCount: Int?,
                             val description: String?,
                             val translation: String?,
                             @SerialName("audiobook-isbn") val audiobookIsbn: String?,
                             @SerialName("published-year") val publishedYear: String?,
                             @SerialName("audiobook-length") val audiobookLength: String?,
                             @SerialName("audiobook-narrator") val audiobookNarrator: String?,
                             @SerialName("is_podcast") val isPodcast: Boolean?,
                             @SerialName("original-publication-date") val originalPublicationDate: String?) : java.io.Serializable
