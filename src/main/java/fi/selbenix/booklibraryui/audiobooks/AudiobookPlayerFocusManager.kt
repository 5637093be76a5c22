/*
 * Turns Android audio focus changes and, below API 31 (S), phone call-state changes into calls on
 * one Listener for an audiobook player. requestAudioFocus builds and stores a focus request. Only
 * when the system grants it does it start watching call state and call onDidGetFocus.
 * abandonAudioFocus stops the call watching and releases the stored request, so the two calls are
 * meant to be paired. Both callbacks turn platform codes into a LossReason or a gain call carrying
 * a flag.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

internal class AudiobookPlayerFocusManager(context: Context, private val listener: Listener) {

    interface Listener {

        fun onDidGetFocus()

        fun onDidLoseFocus(reason: LossReason)

        fun onDidGainFocus(isPhoneCall: Boolean)
    }

    enum class LossReason {
        PHONE_RING,
        PHONE_OFFHOOK,
        FOCUS,
        FOCUS_TRANSIENT,
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    @Suppress("DEPRECATION")
    private val phoneStateListener = object : PhoneStateListener() {

        // Only idle, off-hook and ringing produce callbacks. Idle calls onDidGainFocus with false,
        // while an audio focus gain passes true.
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> listener.onDidGainFocus(false)
                TelephonyManager.CALL_STATE_OFFHOOK -> listener.onDidLoseFocus(LossReason.PHONE_OFFHOOK)
                TelephonyManager.CALL_STATE_RINGING -> listener.onDidLoseFocus(LossReason.PHONE_RING)
            }
        }
    }

    /**
     * Both transient losses, including the can-duck case, map to FOCUS_TRANSIENT, so the listener
     * gets no separate duck event. Other focus codes produce no callback.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> listener.onDidGainFocus(true)
            AudioManager.AUDIOFOCUS_LOSS -> listener.onDidLoseFocus(LossReason.FOCUS)
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            -> listener.onDidLoseFocus(LossReason.FOCUS_TRANSIENT)
        }
    }

    /**
     * Keeps the last built request so abandonAudioFocus releases that same object. While it is
     * null, abandonAudioFocus only stops call watching.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    fun requestAudioFocus(): Boolean {
        // A new request is built on every call and replaces any earlier one.
        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
            setAudioAttributes(
                AudioAttributes.Builder().run {
                    setUsage(AudioAttributes.USAGE_MEDIA)
                    setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    build()
                },
            )
            // Tells the system the player pauses itself rather than being ducked, which matches
            // routing can-duck losses as transient losses.
            setWillPauseWhenDucked(true)
            setOnAudioFocusChangeListener(audioFocusChangeListener)
            build()
        }

        // Only GRANTED counts. A failed or delayed result returns false and leaves call watching
        // off.
        val request = audioManager.requestAudioFocus(audioFocusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (request) {
            registerTelephonyListener()
            listener.onDidGetFocus()
        }
        return request
    }

    fun abandonAudioFocus() {
        unregisterTelephonyListener()
        audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
    }

    @Suppress("DEPRECATION")
    private fun registerTelephonyListener() {
        // On API 31 and above this listen call is skipped, so this class gets no call-state
        // callbacks there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }

    @Suppress("DEPRECATION")
    private fun unregisterTelephonyListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
    }
}
