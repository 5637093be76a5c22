package fi.selbenix.common.async

import android.os.Handler
import android.os.Looper

/** Makes queues that run their runnables one after another, in order, on the looper's thread. */
class RunnableHandlerQueue(private val looper: Looper = Looper.getMainLooper()) {
    fun newQueue(): Queue = Queue(Handler(looper))

    class Queue internal constructor(private val handler: Handler) {
        fun post(runnable: Runnable) {
            handler.post(runnable)
        }
    }
}
