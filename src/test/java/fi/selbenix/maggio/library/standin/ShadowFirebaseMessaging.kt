package fi.selbenix.maggio.library.standin

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google Play services on the host: FirebaseMessaging asks it for the push token over
 * an RPC that has no service to answer here. The token is a fixed one of this device.
 */
@Implements(FirebaseMessaging::class, isInAndroidSdk = false)
class ShadowFirebaseMessaging {
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(TOKEN)

    @Implementation
    fun deleteToken(): Task<Void?> = Tasks.forResult(null)

    companion object {
        const val TOKEN = "standin-fcm-token-of-this-device"
    }
}
