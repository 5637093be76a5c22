/*
 * Broadcasts screen changes to listeners held through weak references, so the tracker does not
 * keep them alive. References that have been cleared are skipped when notifying but stay in the
 * list.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.Log

import java.lang.ref.WeakReference

class ScreenTracker {
    interface ScreenTrackerListener {
        fun onUserNavigatedToNewScreen()
    }

    private var listeners = arrayListOf<WeakReference<ScreenTrackerListener>>()

    private fun notifyListeners() {
        listeners.forEach { it.get()?.onUserNavigatedToNewScreen() }
    }

    fun addListener(listener: ScreenTrackerListener) {
        // Duplicates are found by identity, and only among listeners that are still alive.
        for (weakRef in listeners) {
            val otherListener = weakRef.get()
            if (listener === otherListener) {
                return // Don't add duplicates
            }
        }

        listeners.add(WeakReference(listener))
    }

    /**
     * The reason is only logged; listeners receive no argument.
     */
    fun currentScreenChanged(reason: String) {
        Log.debug("Current screen changed: $reason")
        notifyListeners()
    }
}
