/*
 * Runs a block once after a delay and, until then, calls a listener about every 500 ms so it can
 * read timeRemaining. The one-shot block and the repeating ticks use separate handlers, so each
 * can be cleared on its own. runAfter first cancels any earlier timer. cancel, whether called
 * directly or after the block runs, clears endTime and makes one final listener call.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed

class TimerHandler {

    private val mainHandler = AndroidVersionUtils.currentLooperHandler()
    private val updateHandler = AndroidVersionUtils.currentLooperHandler()

    private var listener: (() -> Unit)? = null
    private var endTime: Long? = null

    /**
     * Before posting the next tick, pending ticks are cleared, so only one tick chain runs.
     */
    private fun updateListener(shouldRepeat: Boolean) {
        listener?.invoke()

        if (listener != null && shouldRepeat) {
            updateHandler.removeCallbacksAndMessages(null)
            updateHandler.postDelayed(500) { updateListener(shouldRepeat) }
        }
    }

    fun cancel() {
        mainHandler.removeCallbacksAndMessages(null)
        endTime = null
        // One last listener call while endTime is null, so timeRemaining is null from
        // that call on.
        updateListener(false)
        listener = null
    }

    val timeRemaining: Long?
        get() = endTime?.minus(System.currentTimeMillis())

    fun runAfter(milliseconds: Long, block: () -> Unit, listener: () -> Unit) {
        cancel()

        // For runAfter(60_000), timeRemaining starts near 60_000 and falls with the wall clock.
        endTime = System.currentTimeMillis() + milliseconds
        this.listener = listener

        mainHandler.postDelayed(milliseconds) {
            block.invoke()
            cancel()
        }

        updateListener(true)
    }
}
