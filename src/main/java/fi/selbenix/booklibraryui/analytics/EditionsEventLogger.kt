/*
 * Follows the reading of one open edition at a time and turns reader analytics events into book
 * events and page display events for the ad manager. onDidOpenEdition must come first: it sets the
 * active book and a fresh page State. Any event whose IssueGuid differs from that book's edition
 * UUID is dropped. Navigation events update the stored State, emit on didCompleteEdition and may
 * log a page display. The destroy event ends the session and clears the book.
 */
package fi.selbenix.booklibraryui.analytics

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.json.JSONArray
import org.json.JSONObject

class EditionsEventLogger(
    private val adManager: AdManager
) : AnalyticsListener {
    /**
     * The last page position seen for a book; -1 in either field means it is not known yet or
     * could not be parsed.
     */
    data class State(
        var currentPageNumber: Int = -1,
        var currentPageCount: Int = -1
    ) {
        // Whether `currentPageNumber` and `currentPageCount` have proper values.
        val hasCurrentPage: Boolean
            get() = currentPageNumber != -1 && currentPageCount != -1
    }

    /**
     * Copied into every page display event after guid and pages, so a shared key overrides them,
     * and a null value removes that key from the JSON attributes.
     */
    var extraAttributes: Map<String, Any?>? = null

    /**
     * The book that is currently open. Null if no book is open.
     */
    private var activeBook: BookLibraryEntry? = null
    private val bookEventLogger = Provider.bookEventLogger
    /**
     * Keyed by book GUID; an entry is created on open and removed when the reading activity is
     * destroyed.
     */
    private val states: MutableMap<Guid, State> = mutableMapOf()

    /**
     * Observable that emits `Guid`s of the editions that have just been completed.
     */
    val didCompleteEdition: Observable<Guid>
        get() = _didCompleteEditionSubject
    /**
     * A PublishSubject only reaches current subscribers, so completions emitted before a
     * subscription are not replayed.
     */
    private val _didCompleteEditionSubject = PublishSubject.create<Guid>()

    /**
     * Any failure while building or sending the event is logged and reported, not thrown, so
     * navigation handling goes on.
     */
    private fun logPageDisplayEvent(book: BookLibraryEntry, pageCount: Int) {
        try {
            val eventType = JSONArray().apply {
                put("edition")
                put("page")
                put("display")
            }

            val attributes = JSONObject().apply {
                put("guid", book.guid.toString())
                put("pages", pageCount)
            }

            extraAttributes?.forEach { entry -> attributes.put(entry.key, entry.value) }
            adManager.addAnalyticsEvent("book", eventType, attributes)
        } catch (e: Exception) {
            Log.error("Cannot log page display event", e)
            RichieErrorReporting.sendErrorReport(e)
        }
    }

    /**
     * Hands call to notifyLogger through the provider's get callback; when the delivered Optional
     * is empty, the call is skipped.
     */
    private fun logger(call: (BookEventLogger) -> Unit) {
        this.bookEventLogger.get {
            this.notifyLogger(call, it)
        }
    }

    private fun notifyLogger(notify: (BookEventLogger) -> Unit, logger: Optional<BookEventLogger>) {
        logger.value?.let { notify.invoke(it) }
    }

    override fun onAnalyticsEvent(event: AnalyticsEvent) {
        val book = activeBook
        if (book == null) {
            Log.warn { "Event for book that's not active: $event" }
            return
        }

        // The event counts only if IssueGuid is present and equals the active book's edition UUID
        // as a string; every other case is logged and ignored.
        val providedUuid = event.parameters["IssueGuid"] as String?
        if (providedUuid == null) {
            Log.warn { "No UUID found in event: $event" }
            return
        }

        val expectedUuid = book.edition?.uuid?.toString()
        if (expectedUuid == null) {
            Log.warn { "No edition UUID found in book: ${book.guid}" }
            return
        }

        if (providedUuid != expectedUuid) {
            Log.warn { "UUIDs don't match. Got '$providedUuid', expected '$expectedUuid'" }
            return
        }

        when (event.name) {
            AnalyticsEventId.EVENT_DID_DESTROY_READING_ACTIVITY -> {
                logger { logger ->
                    logger.logEvent("Did end reading book", book.guid, BookType.Text.Edition)
                }
                // With no active book, every later event is ignored until onDidOpenEdition runs
                // again.
                activeBook = null
                states.remove(book.guid)
            }
            AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE -> {
                val pageNumberStr = event.parameters["IssuePageNumber"] as String? ?: run {
                    Log.warn { "Page number not received: $event" }
                    return
                }

                val pageCountStr = event.parameters["IssuePageCount"] as String? ?: run {
                    Log.warn { "Page count not received: $event" }
                    return
                }

                // The raw strings are compared, e.g. "12" and "12" on a 12-page edition. This
                // fires again each time the last page is reached.
                if (pageNumberStr == pageCountStr) {
                    _didCompleteEditionSubject.onNext(book.guid)
                }

                logger { logger ->
                    logger.logEvent("Did change book page",
                        book.guid,
                        BookType.Text.Edition,
                        mapOf(
                            "BookCurrentPage" to pageNumberStr,
                            "BookTotalPages" to pageCountStr
                        ))
                }

                // The page change was already logged above; without state only the display
                // tracking is skipped and reported.
                val state = states.get(book.guid)
                if (state == null) {
                    Log.warn("No state available for GUID on navigation event: ${book.guid}")
                    RichieErrorReporting.sendErrorReport(
                        "No state available on navigation event",
                        "Extra info",
                        mapOf(
                            "GUID" to book.guid.toString()
                        )
                    )
                    return
                }

                // An unparsable value becomes -1, which makes hasCurrentPage false, so neither
                // this move nor the next one can log a display.
                val number: Int = try {
                    pageNumberStr.toInt()
                } catch (e: Throwable) {
                    Log.warn(e)
                    -1
                }
                val count: Int = try {
                    pageCountStr.toInt()
                } catch (e: Throwable) {
                    Log.warn(e)
                    -1
                }

                // Remember the previous page state.
                val previous = state.copy()

                // The State is mutated in place, so the map keeps the new position for the next
                // navigation event.
                state.currentPageNumber = number
                state.currentPageCount = count

                // If the current page is consecutive to the index of the previous page, i.e. would
                // actually display something new to the user, then log a page view event.
                if (previous.hasCurrentPage && previous.currentPageCount == state.currentPageCount && previous.currentPageNumber + 1 == state.currentPageNumber) {
                    // E.g. 4 of 20 to 5 of 20 logs pages 20. A jump from 4 to 6, a move back, or a
                    // change to 10 pages logs nothing. The first move after opening never logs,
                    // because the fresh State has no page.
                    logPageDisplayEvent(book, state.currentPageCount)
                }
            }
            else -> {
                Log.verbose { "Unhandled event: $event" }
            }
        }
    }

    /**
     * Entries without an edition are ignored. Otherwise any previously active book is replaced and
     * the page state is reset, even when the same book is reopened.
     */
    internal fun onDidOpenEdition(bookLibraryEntry: BookLibraryEntry) {
        val edition = bookLibraryEntry.edition
        if (edition == null) {
            Log.warn { "Book does not contain edition." }
            return
        }

        activeBook = bookLibraryEntry
        states.put(bookLibraryEntry.guid, State())
        logger { logger ->
            logger.logEvent("Did start reading book", bookLibraryEntry.guid, BookType.Text.Edition)
        }
    }
}
