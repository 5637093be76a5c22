/*
 * Relays reader and tab-bar events to a set of registered analytics listeners. For book events, it
 * first resolves the guid to a library Book: it waits on the wrapped content provider, loads that
 * item's metadata and converts it. It then notifies every listener once that Single succeeds. Only
 * page navigation and opening book details are forwarded; the other reader callbacks do nothing.
 * Tab selections are forwarded only for Tab instances.
 */
package fi.selbenix.booklibraryui.analytics

import android.app.Activity

import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.singleItemMetadata
import fi.selbenix.booklibraryui.library.Book
import fi.selbenix.common.Guid
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Single

class AnalyticsLogger(private val contentProvider: ProviderSingleWrapper<AppContentProvider>): ReaderUiEventListener, TabBarController.TabSelectionListener {

    /**
     * Because this is a set, adding the same listener twice registers it only once.
     */
    private val listeners: MutableSet<BookLibraryAnalytics> = mutableSetOf()

    fun addListener(listener: BookLibraryAnalytics) {
        listeners.add(listener)
    }

    fun removeListener(listener: BookLibraryAnalytics) {
        listeners.remove(listener)
    }

    /**
     * Emits nothing until the content provider single resolves; an error from it or from the
     * metadata lookup ends this Single with that error.
     */
    fun book(guid: Guid): Single<Book> {
        return contentProvider.single.flatMap { contentProvider ->
            singleItemMetadata(contentProvider, guid).map { Book.fromMetadata(it) }
        }
    }

    fun didOpenBookDetailsView(activity: Activity?, guid: Guid) {
        // Listeners are iterated over a snapshot copy, so adding or removing a listener during
        // delivery does not disturb the loop.
        book(guid).subscribeBy { newBook ->
            listeners.toSet().forEach { listener ->
                listener.onDidOpenBookDetailsView(activity, newBook)
            }
        }
    }

    override fun onDismissed(activity: Activity, book: fi.selbenix.booklibraryui.books.Book) {
    }

    override fun onFontSizeChanged(activity: Activity, book: fi.selbenix.booklibraryui.books.Book, fontSize: Int) {
    }

    override fun onLayoutChanged(activity: Activity,
                                 book: fi.selbenix.booklibraryui.books.Book,
                                 orientation: ReaderUiEventListener.Orientation,
                                 pageNumber: Int,
                                 pageCount: Int) {
    }

    override fun onNavigatedToPage(activity: Activity, book: fi.selbenix.booklibraryui.books.Book, pageNumber: Int, pageCount: Int) {
        // Converts the reader's book to a library Book by guid, then passes the page number and
        // count through unchanged.
        this.book(book.guid).subscribeBy { newBook ->
            listeners.toSet().forEach { listener ->
                listener.onNavigatedToPage(activity, newBook, pageNumber, pageCount)
            }
        }
    }

    override fun onPresented(activity: Activity,
                             book: fi.selbenix.booklibraryui.books.Book,
                             themeIdentifier: String,
                             orientation: ReaderUiEventListener.Orientation) {
    }

    override fun onThemeChanged(activity: Activity, book: fi.selbenix.booklibraryui.books.Book, themeIdentifier: String) {
    }

    override fun onTocClosed(activity: Activity, book: fi.selbenix.booklibraryui.books.Book) {
    }

    override fun onTocOpened(activity: Activity, book: fi.selbenix.booklibraryui.books.Book) {
    }

    override fun onTabSelected(activity: Activity, tab: ITab) {
        if (tab is Tab) {
            // Records a breadcrumb with the tab's string form before notifying listeners.
            RichieErrorReporting.addBreadcrumb("Tab became visible: $tab")

            listeners.toSet().forEach { listener ->
                listener.onDidSelectLibraryTab(activity, tab)
            }
        }
    }
}
