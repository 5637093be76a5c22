/*
 * Logs an analytics event when a book category is opened, using the event logger from the shared
 * provider. The logger is fetched on each call.
 */
package fi.selbenix.booklibraryui.analytics

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.common.Optional
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.promise.ProviderSingleWrapper

object EventLoggingHelper {
    private val eventLogger: ProviderSingleWrapper<Optional<LibraryEventLogger>> = Provider.eventLogger

    fun didOpenCategory(category: String) {
        eventLogger.get { result ->
            result.value?.let {
                val event = Event.create("Did open book category")
                event.setAttribute("BookCategory", category)
                // The path attribute is a one-element list holding just the category.
                event.setAttribute("BookCategoryPath", listOf(category))
                it.onEvent(event)
            }
        }
    }
}
