/*
 * A process-wide registry: calling feedsUpdated on it calls feedsUpdated on each registered
 * listener.
 */
package fi.selbenix.maggio.library

object UpdateNewsFeedsNotifier {

    /**
     * Being a set, a listener registered twice is notified once; listeners stay registered until
     * removed.
     */
    private var listeners = mutableSetOf<UpdateNewsFeedsNotifierListener>()

    private fun notifyListeners() {
        for (listener in listeners) {
            listener.feedsUpdated()
        }
    }

    fun addListener(listener: UpdateNewsFeedsNotifierListener) {
        listeners.add(listener)
    }

    fun feedsUpdated() {
        notifyListeners()
    }

    fun removeListener(listener: UpdateNewsFeedsNotifierListener) {
        listeners.remove(listener)
    }

    interface UpdateNewsFeedsNotifierListener {
        fun feedsUpdated()
    }
}
