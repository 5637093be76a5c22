/*
 * Fans out every LibraryEventLogger call to each logger in the collection, in the collection's
 * iteration order and with the same arguments. None of the calls catches anything, so an exception
 * from one logger stops the loop and the loggers after it miss that call. An empty collection
 * makes every call a no-op. Session and sign-in state live only in the wrapped loggers.
 */
package fi.selbenix.booklibraryui.analytics

import android.content.Context
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger

class BooksMultiAnalytics(private val loggers: Collection<LibraryEventLogger>) : LibraryEventLogger {
    /**
     * The context is forwarded as given, including null.
     */
    override fun onCreate(context: Context?) {
        for (logger in loggers) {
            logger.onCreate(context)
        }
    }

    override fun startSession() {
        for (logger in loggers) {
            logger.startSession()
        }
    }

    override fun resumeSession() {
        for (logger in loggers) {
            logger.resumeSession()
        }
    }

    override fun endSession() {
        for (logger in loggers) {
            logger.endSession()
        }
    }

    override fun onEvent(event: Event) {
        for (logger in loggers) {
            logger.onEvent(event)
        }
    }

    override fun setSignedIn(signedIn: Boolean) {
        for (logger in loggers) {
            logger.setSignedIn(signedIn)
        }
    }

    override fun addExternalAttributes(externalAttributes: Map<String, Any?>) {
        for (logger in loggers) {
            logger.addExternalAttributes(externalAttributes)
        }
    }

    override fun removeExternalAttribute(externalAttribute: String) {
        for (logger in loggers) {
            logger.removeExternalAttribute(externalAttribute)
        }
    }
}
