/*
 * Pairs a guid with an optional editions id, an optional secondary guid and a media kind. Gson
 * reads and writes the kind through MediaKindSerialization.
 */
package fi.selbenix.booklibraryui.library

import com.google.gson.annotations.JsonAdapter
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid
import java.util.UUID

data class LocalItem(
    val guid: Guid,
    val editionsId: UUID?,
    val secondaryGuid: Guid?,

    @JsonAdapter(MediaKindSerialization::class)
    val kind: MediaKind
)
