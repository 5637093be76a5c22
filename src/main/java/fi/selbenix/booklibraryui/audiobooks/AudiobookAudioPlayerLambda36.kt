/*
 * Log message chosen by classId. Id 0 takes its text from AudiobookAudioPlayer, and every other id
 * takes it from BookLoadingController.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.common.Log

class AudiobookAudioPlayerLambda36 : Log.LogMessage {
    val classId: Int

    constructor(classId: Int) {
        this.classId = classId
    }

    public override fun message(): String {
        // There is no range check: any nonzero id, even a negative one, selects the
        // BookLoadingController text.
        return when (classId) {
            0 -> AudiobookAudioPlayer.lambda_iv6FeZmgwG3c3PBK3EF6pck90w8()
            else -> BookLoadingController.lambdat2zwxv6Be25J9JhJAJfuWkH8Nbo()
        }
    }
}
