/*
 * A sync command carrying an EPUB3 position for one content id.
 */
package fi.selbenix.booklibraryui.position

import java.util.UUID

data class UpdateWithEpub3Position(
    val contentId: UUID,
    val epub3Position: Epub3Position,
) : PositionSyncCommand()
