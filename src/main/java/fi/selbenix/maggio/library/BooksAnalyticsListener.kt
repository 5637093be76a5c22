/*
 * Forwards every analytics event it receives to LibraryAnalytics.write, unchanged and without
 * filtering.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

class BooksAnalyticsListener : BooksAnalyticsEventListener {
    override fun onAnalyticsEvent(event: Event) = LibraryAnalytics.write(event)
}
