package fi.selbenix.editions

import android.os.Parcelable
import fi.selbenix.common.IntSize
import kotlinx.parcelize.Parcelize
import java.net.URL
import java.util.Date
import java.util.UUID

/**
 * One issue of a product as listed in the catalog.
 */
@Parcelize
data class Edition(
    val id: UUID,
    val title: String,
    val productTag: String,
    val productName: String,
    val organizationTag: String,
    val date: Date,
    val packageVersion: Int,
    val metadataVersion: Int,
    val isFree: Boolean,
    val coverSize: IntSize,
    val description: String? = null,
    val featuredUntil: Date? = null,
    internal val coverUrl: URL? = null,
) : Parcelable
