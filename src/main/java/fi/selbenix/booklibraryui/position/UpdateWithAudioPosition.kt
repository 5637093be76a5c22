/*
 * A sync command carrying an audio position for one content id.
 */
package fi.selbenix.booklibraryui.position

import java.util.UUID

data class UpdateWithAudioPosition(
    val contentId: UUID,
    val audioPosition: AudioPosition,
) : PositionSyncCommand()
