/*
 * Function1 reused by three callers and chosen by classId; each branch casts the stored target and
 * the input differently before calling a static function. Id 0 uses an
 * AudiobookAudioPlayer.Listener and a MediaPlayerWrapper. Id 1 uses an AudiobookPlayer and a
 * Position for ListeningPositionController. Any other id uses a BookMultiMetadataDownload and a
 * String.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.controllers.ListeningPositionController
import fi.selbenix.booklibraryui.metadata.BookMultiMetadataDownload

class AudiobookAudioPlayerLambda76 : Function1<Any, Any> {
    val classId: Int

    val target: Any

    constructor(classId: Int, target: Any) {
        this.classId = classId
        this.target = target
    }

    public override operator fun invoke(p1: Any): Any {
        // Worked case: classId 1 given a String input fails the Position cast with
        // ClassCastException, and classId 5 selects the metadata branch.
        return when (classId) {
            0 -> AudiobookAudioPlayer.lambdaMFxx57NpM2ettV6R4eM8Y8Dzceg(
                this.target as AudiobookAudioPlayer.Listener,
                p1 as MediaPlayerWrapper
            )

            1 -> ListeningPositionController.lambdaLPiCXEH7i7g_NtaYpdUOUGnG36c(
                this.target as AudiobookPlayer,
                p1 as Position
            )

            else -> BookMultiMetadataDownload.lambdalEvfz7GQSQdl135yjhFDM0zu4hU(
                this.target as BookMultiMetadataDownload,
                p1 as String
            )
        }
    }
}
