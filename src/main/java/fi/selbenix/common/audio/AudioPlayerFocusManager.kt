/*
 * Turns audio-focus changes and, below Android S, phone call-state changes into one set of
 * Listener callbacks for a media player. requestAudioFocus builds a speech/media focus request and
 * stores it. When the request is granted, it starts call-state listening and reports
 * onDidGetFocus. abandonAudioFocus stops call-state listening and releases the stored request.
 * Calling abandonAudioFocus before any request only stops call listening.
 */
package fi.selbenix.common.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

class AudioPlayerFocusManager(context: Context, private val listener: Listener) {
    interface Listener {
        fun onDidGetFocus()
        /**
         * didPauseForLossTransient is true when the gain comes from the audio-focus callback and
         * false when a call returns to idle.
         */
        fun onDidGainFocus(didPauseForLossTransient: Boolean)
        fun onDidLoseFocus(reason: LossReason)
    }

    enum class LossReason {
        PHONE_RING,
        PHONE_OFFHOOK,
        FOCUS,
        FOCUS_TRANSIENT,
    }

    private val audioManager: AudioManager
    private val telephonyManager: TelephonyManager
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Both transient loss codes, duckable or not, become FOCUS_TRANSIENT, which matches
     * setWillPauseWhenDucked(true) asking for a callback instead of automatic ducking. Any other
     * focus-change code is ignored.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> listener.onDidGainFocus(true)
            AudioManager.AUDIOFOCUS_LOSS -> listener.onDidLoseFocus(LossReason.FOCUS)
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> listener.onDidLoseFocus(LossReason.FOCUS_TRANSIENT)
        }
    }

    @Suppress("DEPRECATION")
    private val phoneStateListener = object : PhoneStateListener() {
        // Ringing and off-hook are reported as losses, and idle as a gain with false, whatever
        // state preceded it.
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_RINGING -> listener.onDidLoseFocus(LossReason.PHONE_RING)
                TelephonyManager.CALL_STATE_OFFHOOK -> listener.onDidLoseFocus(LossReason.PHONE_OFFHOOK)
                TelephonyManager.CALL_STATE_IDLE -> listener.onDidGainFocus(false)
            }
        }
    }

    init {
        this.audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        this.telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    fun abandonAudioFocus() {
        // Call-state listening is unregistered only below Android S, matching the only case where
        // requestAudioFocus registers it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
        // The stored request is kept afterwards, so a repeated abandon passes the same request
        // again.
        audioFocusRequest?.let {
            audioManager.abandonAudioFocusRequest(it)
        }
    }

    fun requestAudioFocus(): Boolean {
        val audioFocusBuilder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        val audioAttributesBuilder = AudioAttributes.Builder().apply {
            setUsage(AudioAttributes.USAGE_MEDIA)
            setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        }
        audioFocusBuilder.setAudioAttributes(audioAttributesBuilder.build())
        audioFocusBuilder.setWillPauseWhenDucked(true)
        audioFocusBuilder.setOnAudioFocusChangeListener(audioFocusChangeListener)
        val audioFocusRequest = audioFocusBuilder.build()

        // The request is stored before asking, so abandonAudioFocus can release it even when the
        // grant is refused.
        this.audioFocusRequest = audioFocusRequest

        // Only AUDIOFOCUS_REQUEST_GRANTED counts as success. Any other result returns false with
        // no callback and no call listening.
        val result = audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (result) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }
            listener.onDidGetFocus()
        }
        return result
    }
}
