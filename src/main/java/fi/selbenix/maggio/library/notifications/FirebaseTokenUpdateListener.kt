/*
 * Makes sure a Firebase messaging token is stored in shared preferences under push_instance_token,
 * as one app launch step. ensureFirebaseId creates a SingleSubject and succeeds at once if a token
 * is already stored. Otherwise it asks FirebaseTokenUpdater for a token and starts a 15-second
 * timeout. Whichever comes first completes the subject: the fetch callback, the preference change
 * listener, the failure callback or the timeout. Later attempts are skipped through isCompleted
 * checks. The returned Single never fails, because errors are replaced with Unit.
 */
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.Log
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.AppLaunchLogForwarder
import fi.selbenix.maggio.library.LaunchCompletedSteps
import fi.selbenix.maggio.library.LaunchError
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class FirebaseTokenUpdateListener(
    private val sharedPreferences: SharedPreferences,
    private val launchLogListener: AppLaunchLogForwarder,
) : SharedPreferences.OnSharedPreferenceChangeListener {
    private val tokenUpdater: FirebaseTokenUpdater = FirebaseTokenUpdater()
    /**
     * Only the subject from the latest ensureFirebaseId call is held, and the preference listener
     * completes that one.
     */
    private var firebaseIdSubject: SingleSubject<Unit>? = null

    private val hasToken: Boolean
        get() = sharedPreferences.contains("push_instance_token")

    /**
     * Posts to the current looper's handler. After 15 seconds it fails the subject only if nothing
     * else has completed it.
     */
    private fun timeoutFetchAfterTimeout(subject: SingleSubject<Unit>) {
        AndroidVersionUtils.currentLooperHandler().postDelayed(
            {
                if (!subject.isCompleted) {
                    Log.error("Could not get Firebase id")
                    subject.onError(Exception(LaunchError.FIREBASE_ID_TIMEOUT.code))
                }
            },
            15_000L,
        )
    }

    fun ensureFirebaseId(): Single<Unit> {
        val subject = SingleSubject.create<Unit>()
        firebaseIdSubject = subject
        // The listener is registered before the check, so a token written by other code while the
        // fetch is running also completes the subject.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)

        if (hasToken) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
            subject.onSuccess(Unit)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        } else {
            tokenUpdater.updateToken(
                completion = { token ->
                    if (token == null || hasToken) {
                        if (token == null) {
                            if (!subject.isCompleted) {
                                subject.onError(Exception(LaunchError.FIREBASE_ID_NULL.code))
                            }
                        } else if (!subject.isCompleted) {
                            launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
                            subject.onSuccess(Unit)
                        }
                        return@updateToken
                    }
                    if (!subject.isCompleted) {
                        // Unregistering before the write keeps this class's own putString from
                        // reaching onSharedPreferenceChanged.
                        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                        sharedPreferences
                            .edit {
                                putString(
                                    "push_instance_token",
                                    token,
                                )
                            }
                        launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
                        if (!subject.isCompleted) {
                            subject.onSuccess(Unit)
                        }
                    }
                },
                error = { ex ->
                    if (!subject.isCompleted) {
                        subject.onError(
                            Exception(LaunchError.FIREBASE_ID_RETRIEVING.code + " " + ex.message),
                        )
                    }
                },
            )
            timeoutFetchAfterTimeout(subject)
        }

        // Null token, retrieval and timeout errors all reach subscribers as success, so the launch
        // continues without a token.
        return subject.onErrorReturn { Unit }
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?,
    ) {
        if (key == "push_instance_token") {
            val firebaseInstanceToken =
                sharedPreferences?.getString("push_instance_token", null)
            // A removed or empty token does not count, and the listener stays registered.
            if (firebaseInstanceToken.isNullOrEmpty()) {
                return
            }
            firebaseIdSubject?.apply {
                if (!isCompleted) {
                    onSuccess(Unit)
                }
            }
            this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        }
    }
}
