/*
 * Holds the standalone app's lifecycle as an AppState stream that starts as Uninitialized and
 * always has a current value for new subscribers. Callers move it to Waiting, Ok, RecoverableError
 * or SdCardMissing, and each change is emitted at once.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

class StandaloneState {

    /**
     * Codes already sent to Librarian, so each code is reported once per instance, while every
     * failure still emits its error state.
     */
    private val initErrorsSent = mutableSetOf<String>()

    private var standaloneApp: StandaloneApp? = null
    val state: CurrentValueObservable<AppState>
    private val subject = BehaviorSubject.createDefault<AppState>(
        AppState.Uninitialized
    )

    init {
        state = CurrentValueObservable(subject)
    }

    fun onAppInitializationFailed(errorCode: String) {
        if (!initErrorsSent.contains(errorCode)) {
            Librarian.reportError("App initialization failed with code $errorCode", null)
            initErrorsSent += errorCode
        }
        subject.onNext(AppState.RecoverableError(errorCode))
    }

    fun onAppReadyToLaunch() =
        subject.onNext(
            AppState.Ok
        )

    /**
     * initErrorsSent is not cleared here, so a code reported before a reset is not reported again.
     */
    fun reset() = subject.onNext(AppState.Uninitialized).also { standaloneApp = null }

    fun setSdCardMissing() = subject.onNext(AppState.SdCardMissing)

    fun setWaitingForAppconfig() = subject.onNext(AppState.Waiting)

    /**
     * Storing an app sets the state back to Waiting, even if it was Ok.
     */
    fun update(app: StandaloneApp) =
        subject.onNext(
            AppState.Waiting
        ).also {
            this.standaloneApp = app
        }
}
