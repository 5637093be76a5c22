package fi.selbenix.booklibraryui.audiobooks

import android.app.Activity

/**
 * Decides where playback starts when the user presses play: the local position or a newer one
 * synced from another device.
 */
interface SyncedAudioPositionController {
    fun play(activity: Activity, audiobookPlayer: AudiobookPlayer)
}
