/*
 * Passes only analytics events on to the listener; the lifecycle, session, sign-in and attribute
 * calls are accepted and do nothing, so the listener never learns of them.
 */
package fi.selbenix.booklibraryui.analytics

import android.content.Context
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger

class BooksAnalyticsEventForwarder(private val listener: BooksAnalyticsEventListener) : LibraryEventLogger {
    override fun onCreate(context: Context?) { }
    override fun startSession() { }
    override fun resumeSession() { }
    override fun endSession() { }

    /**
     * The same Event object is handed to the listener unchanged, on the caller's thread.
     */
    override fun onEvent(event: Event) {
        listener.onAnalyticsEvent(event)
    }

    override fun setSignedIn(signedIn: Boolean) {
    }

    override fun addExternalAttributes(externalAttributes: Map<String, Any?>) {
    }

    override fun removeExternalAttribute(externalAttribute: String) {
    }
}
