/*
 * Tracks whether Editions initialisation is waiting, has failed or has completed, readable now or
 * observed through initCompleted. setInitCompleted moves the state to COMPLETED or FAILED. Once it
 * is COMPLETED it never changes again, while FAILED can still be overwritten by a later call.
 */
package fi.selbenix.booklibraryui.library

import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

class EditionsInitToken {
    enum class InitCompletion {
        WAITING,
        FAILED,
        COMPLETED,
    }

    /**
     * A BehaviorSubject replays its latest state, so new subscribers immediately see the current
     * completion state.
     */
    private val initCompletedSubject = BehaviorSubject.createDefault(InitCompletion.WAITING)
    val initCompleted = CurrentValueObservable(initCompletedSubject)

    fun setInitCompleted(isCompleted: Boolean) {
        if (initCompletedSubject.value == InitCompletion.COMPLETED) {
            Log.warn("Already set as completed.")
            return
        }

        val newState = if(isCompleted)  InitCompletion.COMPLETED else InitCompletion.FAILED
        initCompletedSubject.onNext(newState)
    }

    companion object {
        /**
         * Creates an [EditionsInitToken] initialized to be "completed".
         */
        fun completed(): EditionsInitToken {
            return EditionsInitToken().apply { setInitCompleted(true) }
        }
    }
}
