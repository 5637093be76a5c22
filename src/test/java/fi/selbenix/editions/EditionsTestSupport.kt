package fi.selbenix.editions

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until the condition holds; background work posts its results there.
 */
internal fun waitUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

internal const val FREE_ISSUE = "5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b01"
internal const val PAID_ISSUE = "5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b02"
