/*
 * Handles audio focus changes for AudiobookPlayerService. A temporary loss pauses the service and
 * may flag it to resume, a permanent loss pauses with no resume, and regaining focus calls play if
 * flagged. A null loss reason means focus is held.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log
import fi.selbenix.common.audio.AudioPlayerFocusManager
import fi.selbenix.common.rx.success

class AudioFocusManagerListener(
    private val service: AudiobookPlayerService,
) : AudioPlayerFocusManager.Listener {
    private var focusLossReason: AudioPlayerFocusManager.LossReason? = null
    /**
     * Stays true until a play() call succeeds, so a failed resume is tried again on the next gain.
     */
    private var resumeOnFocusRegain = false

    private val hasFocus: Boolean
        get() = focusLossReason == null

    override fun onDidGainFocus(granted: Boolean) {
        Log.debug { "Focus granted: $granted" }
        // A denied request while focus is held changes nothing; a granted one, or any call after a
        // loss, clears the loss reason.
        if (hasFocus && !granted) {
            Log.debug { "Already has focus." }
            return
        }
        focusLossReason = null
        Log.debug { "Will try to resume: $resumeOnFocusRegain" }
        if (resumeOnFocusRegain && service.play()) {
            resumeOnFocusRegain = false
        }
    }

    /**
     * Clears both fields without resuming, unlike onDidGainFocus.
     */
    override fun onDidGetFocus() {
        Log.debug { "Did get focus" }
        resumeOnFocusRegain = false
        focusLossReason = null
    }

    override fun onDidLoseFocus(reason: AudioPlayerFocusManager.LossReason) {
        Log.debug { "$reason" }
        if (!hasFocus) {
            Log.debug { "Not handling focus loss when we already don't have focus" }
            return
        }
        when (reason) {
            AudioPlayerFocusManager.LossReason.PHONE_RING,
            AudioPlayerFocusManager.LossReason.PHONE_OFFHOOK,
            AudioPlayerFocusManager.LossReason.FOCUS_TRANSIENT -> {
                // Temporary loss: remember whether playback was running so it can resume later
                service.playbackStateInfo().success {
                    resumeOnFocusRegain = it.state == 3
                }
                service.pause(false)
            }
            AudioPlayerFocusManager.LossReason.FOCUS -> {
                resumeOnFocusRegain = false
                service.pause(true)
            }
        }
        // Set last, so later losses are ignored until a gain or onDidGetFocus clears it.
        focusLossReason = reason
    }
}
