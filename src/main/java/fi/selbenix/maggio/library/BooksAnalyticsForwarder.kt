/*
 * Passes every analytics event from the book library UI straight to LibraryAnalytics.write,
 * unchanged and without filtering.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

class BooksAnalyticsForwarder : BooksAnalyticsEventListener {
    override fun onAnalyticsEvent(event: Event) {
        LibraryAnalytics.write(event)
    }
}
