/*
 * Requests the current Firebase messaging token and passes it to a success callback or a failure
 * callback. The callbacks run on the main thread. Failures are also reported through Librarian.
 */
package fi.selbenix.maggio.library.notifications

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.messaging.FirebaseMessaging
import fi.selbenix.maggio.library.Librarian

class FirebaseTokenUpdater {
    private var instanceIdTask: Task<String>? = null

    fun updateToken(
        completion: (String?) -> Unit,
        error: (Exception) -> Unit,
    ) {
        // The pending task is held only until one of its listeners runs. Each call starts a new
        // request and replaces the previous reference.
        instanceIdTask =
            FirebaseMessaging.getInstance().token.apply {
                addOnSuccessListener(TaskExecutors.MAIN_THREAD) { token ->
                    completion(token)
                    instanceIdTask = null
                }
                addOnFailureListener(TaskExecutors.MAIN_THREAD) { exception ->
                    Librarian.reportError("Error getting Firebase ID", exception)
                    error(exception)
                    instanceIdTask = null
                }
            }
    }
}
