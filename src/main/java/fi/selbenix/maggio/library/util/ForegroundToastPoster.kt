package fi.selbenix.maggio.library.util

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import fi.selbenix.common.ApplicationLifecycle

/**
 * Shows a toast while the app is in the foreground; in the background the text is dropped.
 */
class ForegroundToastPoster(
    private val application: Application,
    private val applicationLifecycle: ApplicationLifecycle,
) {
    private val handler = Handler(Looper.getMainLooper())

    fun post(text: String, duration: Int) {
        handler.post {
            if (!applicationLifecycle.appInBackground) {
                Toast.makeText(application, text, duration).show()
            }
        }
    }
}
