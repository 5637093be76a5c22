package fi.selbenix.booklibraryui.audiobooks

import android.os.Bundle

/**
 * Player commands as a closed set. Data classes carry a payload: a custom action name with extras,
 * a seek position, or a queue item id. The other commands are singletons.
 */
sealed class UserAction {
    data class CustomAction(val action: String?, val extras: Bundle?) : UserAction()
    object FastForward: UserAction()
    object Pause : UserAction()
    object Play: UserAction()
    object Rewind: UserAction()
    data class SeekTo(val position: Long) : UserAction()
    object SkipToNext : UserAction()
    object SkipToPrevious : UserAction()
    data class SkipToQueueItem(val id: Long) : UserAction()
    object Stop : UserAction()
}
