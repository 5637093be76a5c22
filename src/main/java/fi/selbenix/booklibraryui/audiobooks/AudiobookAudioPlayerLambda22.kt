/*
 * Log message whose source is chosen by classId. Id 0 asks AudiobookAudioPlayer for the text, and
 * any other id asks BookLoadingController.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.common.Log

class AudiobookAudioPlayerLambda22 : Log.LogMessage {
    val classId: Int

    constructor(classId: Int) {
        this.classId = classId
    }

    public override fun message(): String {
        // Only 0 is matched exactly, so 1, -1 or any other value all take the
        // BookLoadingController branch.
        return when (classId) {
            0 -> AudiobookAudioPlayer.lambda_qN_hfV_do_yBR5wrsaRYMNiWm9A()
            else -> BookLoadingController.lambdauGx32zHL81s0c9hIWNb0E6MtozI()
        }
    }
}
