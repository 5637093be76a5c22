package fi.selbenix.maggio.library.standin

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Stand-in for Google Play services on the host: FirebaseMessaging asks it for the push token over
 * an RPC that has no service to answer here. The token is a fixed one of this device. As on a
 * device, the first token made for the app is also handed to the app's messaging service
 * (`com.google.firebase.messaging.NEW_TOKEN`, which calls its onNewToken).
 */
@Implements(FirebaseMessaging::class, isInAndroidSdk = false)
class ShadowFirebaseMessaging {
    @Implementation
    fun getToken(): Task<String> {
        if (!delivered) {
            delivered = true
            Handler(Looper.getMainLooper()).post(::deliverNewToken)
        }
        return Tasks.forResult(TOKEN)
    }

    @Implementation
    fun deleteToken(): Task<Void?> = Tasks.forResult(null)

    private fun deliverNewToken() {
        val app = RuntimeEnvironment.getApplication()
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val service = app.packageManager.queryIntentServices(event, 0).firstOrNull()?.serviceInfo ?: return
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(service.name) as Class<FirebaseMessagingService>
        val newToken = Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", TOKEN)
        Robolectric.buildService(type, newToken).create().get().handleIntent(newToken)
    }

    companion object {
        const val TOKEN = "standin-fcm-token-of-this-device"
        private var delivered = false

        @Resetter @JvmStatic
        fun reset() { delivered = false }
    }
}
