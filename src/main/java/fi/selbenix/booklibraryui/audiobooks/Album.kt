/*
 * A serializable audiobook album record with identity, descriptive fields and its track GUIDs.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import kotlinx.serialization.Serializable

/**
 * All GUIDs, including each track GUID, and the nullable cover URL use custom serializers. The
 * archive version may be null.
 */
@Serializable
data class Album(
    @Serializable(GuidSerializer::class) val guid: Guid,
    val artist: String, val title: String, val kind: Kind,
    @Serializable(OptionalUrlSerializer::class) val coverImageUrl: URL?,
    val archiveVersion: Int?,
    val trackGuids: List<@Serializable(GuidSerializer::class) Guid>
)
