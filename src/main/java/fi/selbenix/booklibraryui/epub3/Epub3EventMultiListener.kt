/*
 * Fans each reader event out to every registered listener, so one object can stand in for many.
 * The three event methods all go through postEvent, while setAnalyticsExtraAttributes reaches only
 * the listeners that are BillingAnalyticsLogger instances.
 */
package fi.selbenix.booklibraryui.epub3

import fi.selbenix.common.Guid

internal class Epub3EventMultiListener : Epub3EventListener {
    /**
     * Being a set, adding the same listener twice still delivers each event to it once.
     */
    private val eventListeners: MutableSet<Epub3EventListener> = mutableSetOf()

    private fun postEvent(function: (Epub3EventListener) -> Unit) {
        // Iterating over a copy lets a listener add or remove listeners from inside its callback
        // without disturbing this loop.
        for (listener in eventListeners.toSet()) {
            function(listener)
        }
    }

    fun addListener(eventListener: Epub3EventListener) {
        eventListeners.add(eventListener)
    }

    fun removeListener(eventListener: Epub3EventListener) {
        eventListeners.remove(eventListener)
    }

    override fun onPresented(guid: Guid) {
        postEvent { it.onPresented(guid) }
    }

    override fun onDismissed(guid: Guid) {
        postEvent { it.onDismissed(guid) }
    }

    override fun onDidProgress(guid: Guid, percentComplete: Double, openedFromToc: Boolean) {
        postEvent { it.onDidProgress(guid, percentComplete, openedFromToc) }
    }

    fun setAnalyticsExtraAttributes(extraAttributes: Map<String, Any>) {
        for (listener in eventListeners.toSet()) {
            if (listener is BillingAnalyticsLogger) {
                listener.extraAttributes = extraAttributes
            }
        }
    }
}
