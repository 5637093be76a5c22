package fi.selbenix.common.utils

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log

fun Handler.postDelayed(delayMillis: Long, block: () -> Unit) {
    postDelayed({ block() }, delayMillis)
}

/**
 * The token lets callers cancel the post with removeCallbacksAndMessages(token).
 */
fun Handler.postAtTime(uptimeMillis: Long, token: Any, block: () -> Unit) {
    postAtTime({ block() }, token, uptimeMillis)
}

/**
 * The block runs on the caller's Looper. On a thread without one it is dropped and only a warning
 * is logged.
 */
fun postDelayed(delayMillis: Long, block: () -> Unit) {
    Looper.myLooper()?.let { looper ->
        Handler(looper).postDelayed(delayMillis, block)
    } ?: Log.warn { "No looper available" }
}
