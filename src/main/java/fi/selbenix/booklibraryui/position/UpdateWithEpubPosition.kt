/*
 * A sync command carrying an EPUB position for one content id.
 */
package fi.selbenix.booklibraryui.position

import java.util.UUID

data class UpdateWithEpubPosition(
    val contentId: UUID,
    val epubPosition: EpubPosition,
) : PositionSyncCommand()
