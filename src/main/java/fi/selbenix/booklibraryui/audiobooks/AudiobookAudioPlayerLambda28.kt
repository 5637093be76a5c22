/*
 * One Function1 serves two call sites, picked by classId. Id 0 casts the input to
 * MediaPlayerWrapper for AudiobookAudioPlayer. Any other id casts it to AsyncProvider for the
 * news-package function.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.maggio.library.AsyncProvider
import fi.selbenix.maggio.library.news.lambdahKXswXWhgiPSP9BFd0levjbJJiU

class AudiobookAudioPlayerLambda28 : Function1<Any, Any> {
    val classId: Int

    constructor(classId: Int) {
        this.classId = classId
    }

    public override operator fun invoke(p1: Any): Any {
        // The cast follows the id, so pairing id 0 with an AsyncProvider input throws
        // ClassCastException before any call is made.
        return when (classId) {
            0 -> AudiobookAudioPlayer.lambdaqwLgImZftgtTIqGBimIZgnTfhxQ(p1 as MediaPlayerWrapper)
            else -> lambdahKXswXWhgiPSP9BFd0levjbJJiU(p1 as AsyncProvider)
        }
    }
}
