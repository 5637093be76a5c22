package fi.selbenix.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner

class ApplicationLifecycle @JvmOverloads constructor(
    private val callbacks: Callbacks,
    startListening: Boolean = true,
) : LifecycleEventObserver {

    interface Callbacks {

        fun onAppToForeground()
        fun onAppToBackground()

    }

    private val processLifecycleOwner: LifecycleOwner = ProcessLifecycleOwner.get()

    init {
        if (startListening) {
            startListeningForApplicationLifecycleCallbacks()
        }
    }

    /**
     * Tells whether the app is currently considered to be in
     * the background or hidden for the user.
     */
    var appInBackground: Boolean = when ((processLifecycleOwner.lifecycle as LifecycleRegistry).currentState) {
        // Only RESUMED counts as foreground. STARTED, where the app may be visible but not
        // resumed, is treated as background.
        Lifecycle.State.DESTROYED,
        Lifecycle.State.INITIALIZED,
        Lifecycle.State.CREATED,
        Lifecycle.State.STARTED -> true
        Lifecycle.State.RESUMED -> false
    }
        private set

    /**
     * Callbacks fire only on a real change of state, so repeated ON_RESUME or ON_STOP events are
     * ignored. ON_PAUSE and ON_START never change the flag.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                if (appInBackground) {
                    appInBackground = false
                    callbacks.onAppToForeground()
                }
            }

            Lifecycle.Event.ON_STOP -> {
                if (!appInBackground) {
                    appInBackground = true
                    callbacks.onAppToBackground()
                }
            }
            else -> {}
        }
    }

    /**
     * By default, [ApplicationLifecycle] listens application lifecycle callbacks.
     * In case these callbacks have been removed by calling
     * [stopListeningForApplicationLifecycleCallbacks], one might resume
     * receiving callbacks by calling this method.
     */
    fun startListeningForApplicationLifecycleCallbacks() {
        processLifecycleOwner.lifecycle.addObserver(this)
    }

    fun stopListeningForApplicationLifecycleCallbacks() {
        // After this, appInBackground stops updating until listening starts again.
        processLifecycleOwner.lifecycle.removeObserver(this)
    }

}
