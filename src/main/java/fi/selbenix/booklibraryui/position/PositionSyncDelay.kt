package fi.selbenix.booklibraryui.position

import android.os.SystemClock
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postAtTime

class PositionSyncDelay {
    private val handler = AndroidVersionUtils.currentLooperHandler()

    fun deschedule(): Effect<PositionSyncCommand> =
        Effect { handler.removeCallbacksAndMessages(this) }

    fun scheduleUploadPositions(lastUploadTime: Long?, clock: () -> Long): Effect<PositionSyncCommand> =
        Effect { send ->
            val now = clock()
            // upload 30 seconds after the previous upload, or right away if there was none
            val expectedTime = lastUploadTime?.let { it + 30_000L } ?: now
            // Cancels the pending upload before posting, so rescheduling never queues a second
            // one.
            handler.removeCallbacksAndMessages(this)
            // For example, lastUploadTime 100_000 gives 130_000. With no previous upload it runs
            // at once. The clock is wall time and the handler counts uptime, so the wait is moved over.
            handler.postAtTime(SystemClock.uptimeMillis() + (expectedTime - now), this) {
                send(UploadPositions)
            }
        }
}
