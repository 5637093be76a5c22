package fi.selbenix.maggio.library

/**
 * Fans each launch log callback out to every registered listener. The backing set means adding the
 * same listener twice still delivers once.
 */
object MaggioLaunchLogListenerHolder : AppLaunchLogListener {

    private val appLaunchLogListeners = mutableSetOf<AppLaunchLogListener>()

    override fun onLogChanged(message: String) {
        // Iterating a snapshot lets a listener add or remove listeners during the callback without
        // disturbing this loop.
        for (listener in appLaunchLogListeners.toSet()) {
            listener.onLogChanged(message)
        }
    }

    override fun onStepCompleted(step: Int) {
        for (listener in appLaunchLogListeners.toSet()) {
            listener.onStepCompleted(step)
        }
    }

    fun addAppLaunchLogListener(listener: AppLaunchLogListener) {
        appLaunchLogListeners.add(listener)
    }

    fun removeAppLaunchLogListener(listener: AppLaunchLogListener) {
        appLaunchLogListeners.remove(listener)
    }
}
