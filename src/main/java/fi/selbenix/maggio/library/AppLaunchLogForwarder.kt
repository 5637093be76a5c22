/*
 * Relays launch log messages and completed step numbers to every registered listener, and also
 * pushes each step into a stream that replays the latest one.
 */
package fi.selbenix.maggio.library

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class AppLaunchLogForwarder : AppLaunchLogListener {

    /**
     * The completed launch steps; a new subscriber gets the latest step at once.
     */
    private val stepsSubject = BehaviorSubject.create<Int>()
    val steps: Observable<Int> get() = stepsSubject


    /**
     * Being a set, a listener added twice is registered once and called once.
     */
    private val appLaunchLogListeners = mutableSetOf<AppLaunchLogListener>()

    override fun onLogChanged(message: String) {
        // Looping over a copy lets a listener add or remove listeners during its callback without
        // disturbing this loop.
        for (listener in appLaunchLogListeners.toSet()) {
            listener.onLogChanged(message)
        }
    }

    override fun onStepCompleted(step: Int) {
        stepsSubject.onNext(step)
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
