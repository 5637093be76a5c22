/*
 * Forwards each reader UI event to its registered listeners in the order they were added. Each
 * dispatch loops over a fresh copy of the list, so a listener can add or remove listeners from
 * inside a callback without disturbing the loop; such changes apply from the next event.
 * setAnalyticsExtraAttributes reaches only those listeners that are BillingAnalyticsLogger
 * instances.
 */
package fi.selbenix.booklibraryui.books;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ReaderUiEventMultiListener implements ReaderUiEventListener {

    /**
     * The order of insertion is the order of dispatch; addListener keeps the entries unique under
     * equals.
     */
    private final ArrayList<ReaderUiEventListener> mReaderUiEventListeners = new ArrayList<>();

    public ReaderUiEventMultiListener() {}

    /**
     * A snapshot is taken at the start of each dispatch. A listener removed by an earlier listener
     * during the same event is still called for that event.
     */
    private List<ReaderUiEventListener> getListenersCopy() {
        return new ArrayList<>(mReaderUiEventListeners);
    }

    /**
     * A listener that is already present is ignored, so each one is called at most once per event.
     */
    public void addListener(ReaderUiEventListener readerUiEventListener) {
        if (mReaderUiEventListeners.contains(readerUiEventListener)) {
            return;
        }
        mReaderUiEventListeners.add(readerUiEventListener);
    }

    @Override
    public void onDismissed(Activity activity, Book book) {
        for (ReaderUiEventListener readerUiEventListener : getListenersCopy()) {
            readerUiEventListener.onDismissed(activity, book);
        }
    }

    @Override
    public void onFontSizeChanged(Activity activity, Book book, int fontSize) {
        for (ReaderUiEventListener readerUiEventListener : getListenersCopy()) {
            readerUiEventListener.onFontSizeChanged(activity, book, fontSize);
        }
    }

    @Override
    public void onLayoutChanged(Activity activity, Book book, Orientation orientation, int width, int height) {
        for (ReaderUiEventListener readerUiEventListener : getListenersCopy()) {
            readerUiEventListener.onLayoutChanged(activity, book, orientation, width, height);
        }
    }

    @Override
    public void onNavigatedToPage(Activity activity, Book book, int pageIndex, int pageCount) {
        for (ReaderUiEventListener readerUiEventListener : getListenersCopy()) {
            readerUiEventListener.onNavigatedToPage(activity, book, pageIndex, pageCount);
        }
    }

    @Override
    public void onPresented(Activity activity, Book book, String pathToFontAssets, Orientation orientation) {
        for (ReaderUiEventListener readerUiEventListener : getListenersCopy()) {
            readerUiEventListener.onPresented(activity, book, pathToFontAssets, orientation);
        }
    }

    @Override
    public void onThemeChanged(Activity activity, Book book, String themeName) {
        for (ReaderUiEventListener readerUiEventListener : getListenersCopy()) {
            readerUiEventListener.onThemeChanged(activity, book, themeName);
        }
    }

    @Override
    public void onTocClosed(Activity activity, Book book) {
        for (ReaderUiEventListener readerUiEventListener : getListenersCopy()) {
            readerUiEventListener.onTocClosed(activity, book);
        }
    }

    @Override
    public void onTocOpened(Activity activity, Book book) {
        for (ReaderUiEventListener readerUiEventListener : getListenersCopy()) {
            readerUiEventListener.onTocOpened(activity, book);
        }
    }

    /**
     * Removing a listener that isn't registered does nothing.
     */
    public void removeListener(ReaderUiEventListener readerUiEventListener) {
        mReaderUiEventListeners.remove(readerUiEventListener);
    }

    /**
     * Other listener types are skipped, so the call has no effect when no BillingAnalyticsLogger
     * is registered.
     */
    public void setAnalyticsExtraAttributes(Map<String, Object> extraAttributes) {
        for (ReaderUiEventListener readerUiEventListener : getListenersCopy()) {
            if ((readerUiEventListener instanceof BillingAnalyticsLogger)) {
                ((BillingAnalyticsLogger) readerUiEventListener).setExtraAttributes(extraAttributes);
            }
        }
    }
}
