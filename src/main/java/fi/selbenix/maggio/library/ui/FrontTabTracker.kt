/*
 * Listeners are held strongly and duplicates are allowed. Each added copy is notified, in order,
 * on frontTabChangedToTab.
 */
package fi.selbenix.maggio.library.ui

class FrontTabTracker {
    private val listeners = mutableListOf<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun frontTabChangedToTab(tabId: String) {
        listeners.forEach { it.onFrontTabChanged(tabId) }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    interface Listener {
        fun onFrontTabChanged(tabId: String)
    }
}
